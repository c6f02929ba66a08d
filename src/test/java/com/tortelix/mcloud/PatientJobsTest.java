/*
 * Runs the patient screens against the stub server after seeding members and topics through it.
 * The tests check the list's letter sections, its index and search, pick mode, adding, editing and
 * deleting a member with an avatar, and the detail screen with its contact actions, records and
 * full-size avatar. Screens are entered with follow and their results returned with handBack, in
 * the order each screen starts the next.
 */
package com.tortelix.mcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.tortelix.mcloud.activity.AddMemberActivity;
import com.tortelix.mcloud.activity.AlbumImageFileActivity;
import com.tortelix.mcloud.activity.GestureImagePagerActivity;
import com.tortelix.mcloud.activity.ImageFilterCropActivity;
import com.tortelix.mcloud.activity.MedicalRecordActivity;
import com.tortelix.mcloud.activity.MemberDetailActivity;
import com.tortelix.mcloud.activity.PatientListActivity;
import com.tortelix.mcloud.application.AppConfig;
import com.tortelix.mcloud.bean.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

/** Patient jobs, from their start screens against the stub server. */
public class PatientJobsTest extends AppTest {

    /** The crop screen the form started: confirms the crop and hands it back. */
    private void cropAvatar(AddMemberActivity form) {
        // Follows the crop screen the form has just started, confirms it, and hands the result
        // back. Callers use it right after an album pick or a photo.
        ImageFilterCropActivity crop = follow(form, ImageFilterCropActivity.class);
        crop.findViewById(R.id.nt_feedback_tv).performClick();
        handBack(form, crop);
    }

    /**
     * Seeds 28 members, then checks the letter sections, the letter index, search and pick mode.
     */
    @Test
    public void patientListSortsSearchesIndexesAndPicks() {
        UserInfo user = loginAs("13800000015", "secret15");
        addMember(user, "Bob");
        addMember(user, "张三");
        addMember(user, "alice");
        addMember(user, "Carl");
        addMember(user, "Anna");
        // 'D' through 'Z' adds 23 names, so together with the five above the list has 28 rows.
        for (char c = 'D'; c <= 'Z'; c++) {
            addMember(user, c + "ora");
        }

        PatientListActivity screen = Robolectric.buildActivity(PatientListActivity.class,
                new Intent(app, PatientListActivity.class)).setup().get();
        ListView list = screen.findViewById(R.id.patient_list);
        // The adapter count includes header views, so it is 28 members plus the headers.
        waitUntil(() -> list.getAdapter().getCount() == 28 + list.getHeaderViewsCount());
        // A row has the "letter|" prefix only when it opens a section. "alice" sorts before "Anna"
        // regardless of case, and the non-Latin name falls into the "#" section, last at index 27.
        assertEquals("[A|alice, Anna, B|Bob, C|Carl, D|Dora]", patientRows(list).subList(0, 5).toString());
        assertEquals("#|张三", patientRows(list).get(27));

        // The letter index lands the touched letter's first row at the top, below the header row.
        touchLetter(screen.findViewById(R.id.letterview), 'T' - 'A');
        // Worked example: alice, Anna, Bob and Carl are rows 0 to 3 and Dora is row 4, with one
        // name per letter after that. So T is at 4 + ('T' - 'D') = 20, shifted by the header
        // count.
        assertEquals(20 + list.getHeaderViewsCount(), list.getFirstVisiblePosition());

        // Search: by name in any case, or by letter.
        EditText search = screen.findViewById(R.id.search_input_et);
        // "ALI" matches alice regardless of case. "#" matches the whole # section, and clearing
        // the search brings back all 28.
        search.setText("ALI");
        waitUntil(() -> patientRows(list).toString().equals("[A|alice]"));
        search.setText("#");
        waitUntil(() -> patientRows(list).toString().equals("[#|张三]"));
        screen.findViewById(R.id.search_clear_btn).performClick();
        waitUntil(() -> patientRows(list).size() == 28);

        // Pick mode, as the add-record screen opens it: a tap returns the patient.
        Intent pick = new Intent(app, PatientListActivity.class).putExtra("intent_type", 1);
        PatientListActivity picker = Robolectric.buildActivity(PatientListActivity.class, pick).setup().get();
        ListView pickList = picker.findViewById(R.id.patient_list);
        // 29 is the 28 members plus one header row.
        waitUntil(() -> pickList.getAdapter().getCount() == 29);
        // With the header at position 0, alice is 1, Anna 2 and Bob 3, so "Bob" comes back under
        // "Intent_memername".
        pickList.performItemClick(null, 3, 0);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("Bob", shadowOf(picker).getResultIntent().getStringExtra("Intent_memername"));
    }

    /**
     * Adds a member with birth date, height, weight and an album avatar. Then renames it with a
     * camera avatar, and finally deletes it.
     */
    @Test
    public void addEditAndDeletePatientWithAvatar() throws Exception {
        UserInfo user = loginAs("13800000016", "secret16");
        putPicture("DCIM", "face.jpg", Color.BLUE);
        allowStorageAndCamera();

        PatientListActivity list = Robolectric.buildActivity(PatientListActivity.class,
                new Intent(app, PatientListActivity.class)).setup().get();
        ListView rows = list.findViewById(R.id.patient_list);
        // The usage report on coming to the foreground brings the upload host and token.
        waitUntil(() -> !settings().getString(AppConfig.UP_URL_KEY, "").isEmpty());

        // Unpaid: the add button shows the expiry dialog and opens nothing.
        list.findViewById(R.id.nt_right_iv).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog expired = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your free period has ended", text(expired.getWindow().getDecorView(), R.id.dialog_title));
        expired.findViewById(R.id.dialog_close).performClick();
        assertEquals(null, shadowOf(list).getNextStartedActivity());

        // Paid: the add form opens.
        server.markPaid(user.getUserID(), 30);
        list.findViewById(R.id.nt_right_iv).performClick();
        AddMemberActivity form = follow(list, AddMemberActivity.class);
        // The save button starts disabled on the empty form.
        assertTrue(!form.findViewById(R.id.nt_right_iv).isEnabled());
        ((EditText) form.findViewById(R.id.et_name)).setText("Zoe");
        ((EditText) form.findViewById(R.id.et_phone)).setText("13912345678");
        // One tap on the sex row leads to the saved Sex value 2.
        form.findViewById(R.id.rl_sex).performClick();
        form.findViewById(R.id.rl_birth).performClick();
        ((NumberPicker) popupView(R.id.wheel_year)).setValue(1980);
        ((NumberPicker) popupView(R.id.wheel_month)).setValue(5);
        ((NumberPicker) popupView(R.id.wheel_day)).setValue(20);
        popupClick(R.id.wheel_ok);
        // The height and weight wheels hold offsets, not the values themselves. Height 142 shows
        // as 172 (offset 30) and weight 69 is saved as 70 (offset 1), while the birth wheels keep
        // 1980, 5 and 20 as they are.
        form.findViewById(R.id.rl_height).performClick();
        ((NumberPicker) popupView(R.id.wheel_picker)).setValue(142);
        popupClick(R.id.wheel_ok);
        form.findViewById(R.id.rl_weight).performClick();
        ((NumberPicker) popupView(R.id.wheel_picker)).setValue(69);
        popupClick(R.id.wheel_ok);
        assertEquals("172", text(form, R.id.tv_height));

        // Avatar from the album, cropped.
        form.findViewById(R.id.rl_avatar).performClick();
        popupClick(R.id.album_linear);
        AlbumImageFileActivity picker = follow(form, AlbumImageFileActivity.class);
        GridView grid = picker.findViewById(R.id.gridView);
        // The cell is built through the adapter with no convert view, so it exists even before the
        // grid lays out.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.cbIv).performClick();
        handBack(form, picker);
        cropAvatar(form);

        form.findViewById(R.id.nt_right_iv).performClick();
        handBack(list, form);
        // Saving returns to the list, which shows the new name in the Z section.
        waitUntil(() -> patientRows(rows).contains("Z|Zoe"));

        // The only member is entry 0. Its Face URL must serve a picture that ImageIO can decode.
        JSONObject saved = postAsUser(user, "MCGetMemberList.ashx").getJSONArray("result").getJSONObject(0);
        assertEquals(2, saved.getIntValue("Sex"));
        assertEquals("1980-5-20 172 70 13912345678", saved.getString("BirthYear") + "-" + saved.getString("BirthMonth")
                + "-" + saved.getString("BirthDay") + " " + saved.getString("Height") + " " + saved.getString("Weight")
                + " " + saved.getString("PhoneNumber"));
        try (InputStream in = new URL(saved.getString("Face")).openStream()) {
            assertTrue(ImageIO.read(in) != null);
        }

        // Edit from the detail screen: new name, avatar from the camera.
        rows.performItemClick(null, 1, 0);
        MemberDetailActivity detail = follow(list, MemberDetailActivity.class);
        waitUntil(() -> text(detail, R.id.tv_name).equals("Zoe"));
        detail.findViewById(R.id.nt_feedback_tv).performClick();
        form = follow(detail, AddMemberActivity.class);
        ((EditText) form.findViewById(R.id.et_name)).setText("Zoe Li");
        form.findViewById(R.id.rl_avatar).performClick();
        takePhoto(form);
        cropAvatar(form);
        // The old Face URL is kept so the check below shows the camera avatar replaced it.
        String oldFace = saved.getString("Face");
        form.findViewById(R.id.nt_right_iv).performClick();
        handBack(detail, form);
        waitUntil(() -> text(detail, R.id.tv_name).equals("Zoe Li"));
        saved = postAsUser(user, "MCGetMemberList.ashx").getJSONArray("result").getJSONObject(0);
        assertTrue(!saved.getString("Face").equals(oldFace));

        // Delete, confirmed: the detail closes and the row leaves the list.
        detail.findViewById(R.id.nt_feedback_tv).performClick();
        form = follow(detail, AddMemberActivity.class);
        form.findViewById(R.id.btn_delete).performClick();
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        handBack(detail, form);
        assertTrue(detail.isFinishing());
        handBack(list, detail);
        assertTrue(patientRows(rows).isEmpty());
        assertTrue(postAsUser(user, "MCGetMemberList.ashx").getJSONArray("result").isEmpty());
    }

    /** The texts a screen's list shows, row by row (the record list's summaries). */
    private static List<String> texts(ListView list, int textId) {
        // Builds every row through the adapter with a null convert view, skipping header and
        // footer positions, so rows that are off screen are read too.
        List<String> texts = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /**
     * Seeds two members with three topics: two for the first member, one for the second. Then
     * checks the detail fields, the contact intents, the record list and the avatar viewer.
     */
    @Test
    public void patientDetailContactsRecordsAndAvatar() {
        UserInfo user = loginAs("13800000017", "secret17");
        // The extra key/value pairs fill in the member. "face" names a picture the stub serves
        // under pics/.
        addMember(user, "Mia", "sex", "2", "birthyear", "1990", "birthmonth", "3", "height", "165", "weight", "50",
                "phone", "13700000017", "wxid", "mia_wx", "address", "Harbour Road 1", "remark", "allergic to penicillin",
                "face", "logo.png");
        addMember(user, "Ned");
        postAsUser(user, "MCAddTopic.ashx", "memberid", "1", "membername", "Mia", "summary", "Fever", "date", "2024-01-02");
        postAsUser(user, "MCAddTopic.ashx", "memberid", "1", "membername", "Mia", "summary", "Cough", "date", "2024-02-03");
        postAsUser(user, "MCAddTopic.ashx", "memberid", "2", "membername", "Ned", "summary", "Sprain", "date", "2024-03-04");

        PatientListActivity list = Robolectric.buildActivity(PatientListActivity.class,
                new Intent(app, PatientListActivity.class)).setup().get();
        ListView rows = list.findViewById(R.id.patient_list);
        waitUntil(() -> patientRows(rows).size() == 2);
        rows.performItemClick(null, 1, 0);
        MemberDetailActivity detail = follow(list, MemberDetailActivity.class);
        waitUntil(() -> text(detail, R.id.tv_name).equals("Mia"));
        // Age is the current year minus the birth year 1990, so the expected text changes each
        // year. Sex "2" shows as 女, and the record button counts only this member's two topics.
        int age = Calendar.getInstance().get(Calendar.YEAR) - 1990;
        assertEquals("13700000017 mia_wx 女 " + age + "岁 165cm 50kg Harbour Road 1 allergic to penicillin 查看病历（2）",
                text(detail, R.id.tv_phone) + " " + text(detail, R.id.tv_wxid) + " " + text(detail, R.id.tv_sex) + " "
                        + text(detail, R.id.tv_age) + " " + text(detail, R.id.tv_height) + " " + text(detail, R.id.tv_weight)
                        + " " + text(detail, R.id.tv_address) + " " + text(detail, R.id.tv_remark) + " "
                        + text(detail, R.id.btn_record));

        // SMS and call build SENDTO and DIAL intents, with the phone number as smsto: and tel:
        // data.
        detail.findViewById(R.id.tv_sms).performClick();
        Intent sms = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO + " smsto:13700000017", sms.getAction() + " " + sms.getData());
        detail.findViewById(R.id.tv_call).performClick();
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:13700000017", call.getAction() + " " + call.getData());

        // With WeChat installed: WeChat opens and the id is on the clipboard.
        ComponentName wechat = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        // Registers a launcher activity for the WeChat package so the app finds it.
        // checkActivities(true) makes starts of unresolvable intents fail, and it is turned off
        // again after this part so later starts are not checked.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(wechat);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(wechat, launcher);
        shadowOf(app).checkActivities(true);
        detail.findViewById(R.id.tv_wechat).performClick();
        assertEquals("com.tencent.mm", shadowOf(detail).getNextStartedActivity().getComponent().getPackageName());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("mia_wx", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.tip_wxin_paste), ShadowToast.getTextOfLatestToast());
        shadowOf(app).checkActivities(false);

        // The patient's own records.
        detail.findViewById(R.id.btn_record).performClick();
        MedicalRecordActivity records = follow(detail, MedicalRecordActivity.class);
        assertEquals("Mia", text(records, R.id.nt_title_tv));
        ListView recordRows = records.findViewById(R.id.listView);
        // Records load asynchronously. They are listed latest date first, so Cough comes before
        // Fever, and the other member's topic is not shown.
        waitUntil(() -> texts(recordRows, R.id.rdTitleTv).size() == 2);
        assertEquals("[Cough, Fever]", texts(recordRows, R.id.rdTitleTv).toString());

        // The avatar, full size.
        detail.findViewById(R.id.iv_face).performClick();
        GestureImagePagerActivity viewer = follow(detail, GestureImagePagerActivity.class);
        // The viewer receives one URL, the base URL plus pics/ and the face name, and its pager
        // holds a single page.
        String[] shown = viewer.getIntent().getStringArrayExtra("intent_images");
        assertEquals(server.baseUrl() + "pics/logo.png", shown[0]);
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) viewer.findViewById(R.id.pager)).getAdapter().getCount());
    }
}
