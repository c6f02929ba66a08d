package com.tortelix.mcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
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
import com.tortelix.mcloud.util.PermissionConstants;
import com.tortelix.mcloud.view.MyLetterView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

/** Patient jobs J15-J17, from their start screens against the stub server. */
public class PatientJobsTest extends AppTest {

    /** The device's picture index (MediaStore) as the album picker queries it: the pictures put in it. */
    public static class PictureIndex extends ContentProvider {
        final List<String> paths = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            for (String path : paths) {
                cursor.addRow(new Object[]{path});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A real JPEG picture, as a camera or the gallery leaves it. */
    private static void writePicture(OutputStream out, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (OutputStream o = out) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
    }

    /** A view of the popup the screen shows last (wheels, avatar menu). */
    private View popupView(int id) {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView().findViewById(id);
    }

    /** Opens the screen the app started, from the Intent it started. */
    private <T extends Activity> T open(Activity from, Class<T> screen) {
        Intent started = waitForStarted(from, screen);
        shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    /** Hands the finished screen's result back to the screen that started it. */
    private void handBack(Activity from, Activity screen) {
        waitUntil(screen::isFinishing);
        shadowOf(from).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
    }

    /** The crop screen the form started: confirms the crop and hands it back. */
    private void cropAvatar(AddMemberActivity form) {
        ImageFilterCropActivity crop = open(form, ImageFilterCropActivity.class);
        crop.findViewById(R.id.nt_feedback_tv).performClick();
        handBack(form, crop);
    }

    /** Adds a patient at the server as MCAddMember gets it from the app. */
    static void addMember(AppTest test, UserInfo user, String name, String... more) {
        List<String> fields = new ArrayList<>(Arrays.asList(more));
        fields.addAll(Arrays.asList("membername", name));
        test.postAsUser(user, "MCAddMember.ashx", fields.toArray(new String[0]));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Touches the letter index at one of its 27 rows ("#" last), then lets go. */
    static void touchLetter(MyLetterView letters, int row) {
        float y = letters.getHeight() * ((row + 0.5f) / 27);
        long now = SystemClock.uptimeMillis();
        letters.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        letters.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rows the list shows below its search header: "letter|name" where a letter header shows, else "name". */
    static List<String> rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            View header = row.findViewById(R.id.spyLt);
            String name = ((TextView) row.findViewById(R.id.memberNameTv)).getText().toString();
            rows.add(header.getVisibility() == View.VISIBLE
                    ? ((TextView) row.findViewById(R.id.spyTv)).getText() + "|" + name : name);
        }
        return rows;
    }

    @Test
    public void j15PatientListSortsSearchesIndexesAndPicks() {
        UserInfo user = loginAs("13800000015", "secret15");
        addMember(this, user, "Bob");
        addMember(this, user, "张三");
        addMember(this, user, "alice");
        addMember(this, user, "Carl");
        addMember(this, user, "Anna");
        for (char c = 'D'; c <= 'Z'; c++) {
            addMember(this, user, c + "ora");
        }

        PatientListActivity screen = Robolectric.buildActivity(PatientListActivity.class,
                new Intent(app, PatientListActivity.class)).setup().get();
        ListView list = screen.findViewById(R.id.patient_list);
        waitUntil(() -> list.getAdapter().getCount() == 28 + list.getHeaderViewsCount());
        assertEquals("[A|alice, Anna, B|Bob, C|Carl, D|Dora]", rows(list).subList(0, 5).toString());
        assertEquals("#|张三", rows(list).get(27));

        // The letter index lands the touched letter's first row at the top, below the header row.
        touchLetter(screen.findViewById(R.id.letterview), 'T' - 'A');
        assertEquals(20 + list.getHeaderViewsCount(), list.getFirstVisiblePosition());

        // Search: by name in any case, or by letter.
        EditText search = screen.findViewById(R.id.search_input_et);
        search.setText("ALI");
        waitUntil(() -> rows(list).toString().equals("[A|alice]"));
        search.setText("#");
        waitUntil(() -> rows(list).toString().equals("[#|张三]"));
        screen.findViewById(R.id.search_clear_btn).performClick();
        waitUntil(() -> rows(list).size() == 28);

        // Pick mode, as the add-record screen opens it: a tap returns the patient.
        Intent pick = new Intent(app, PatientListActivity.class).putExtra("intent_type", 1);
        PatientListActivity picker = Robolectric.buildActivity(PatientListActivity.class, pick).setup().get();
        ListView pickList = picker.findViewById(R.id.patient_list);
        waitUntil(() -> pickList.getAdapter().getCount() == 29);
        pickList.performItemClick(null, 3, 0);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("Bob", shadowOf(picker).getResultIntent().getStringExtra("Intent_memername"));
    }

    @Test
    public void j16AddEditAndDeletePatientWithAvatar() throws Exception {
        AppConfig.forceUpdate = false;
        // The phone's storage is mounted and stays in one place; Robolectric gives each test a new one,
        // while AppConfig and FileProvider keep the paths they first saw.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(
                new File(AppConfig.IMAGE_CACHE_DIR).getParentFile().getParentFile().toPath());
        UserInfo user = loginAs("13800000016", "secret16");
        File album = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        album.mkdirs();
        File albumPicture = new File(album, "face.jpg");
        writePicture(new FileOutputStream(albumPicture), Color.BLUE);
        Robolectric.setupContentProvider(PictureIndex.class, "media").paths.add(albumPicture.getPath());
        shadowOf(app).grantPermissions(PermissionConstants.storagePermissions);
        shadowOf(app).grantPermissions(PermissionConstants.cameraPermissions);

        PatientListActivity list = Robolectric.buildActivity(PatientListActivity.class,
                new Intent(app, PatientListActivity.class)).setup().get();
        ListView rows = list.findViewById(R.id.patient_list);
        // The usage report on coming to the foreground brings the upload host and token.
        waitUntil(() -> !app.getSharedPreferences("xml_setting", Context.MODE_PRIVATE)
                .getString(AppConfig.UP_URL_KEY, "").isEmpty());

        // Unpaid: the add button shows the expiry dialog and opens nothing.
        list.findViewById(R.id.nt_right_iv).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog expired = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your free period has ended",
                ((TextView) expired.findViewById(R.id.dialog_title)).getText().toString());
        expired.findViewById(R.id.dialog_close).performClick();
        assertEquals(null, shadowOf(list).getNextStartedActivity());

        // Paid: the add form opens.
        server.markPaid(user.getUserID(), 30);
        list.findViewById(R.id.nt_right_iv).performClick();
        AddMemberActivity form = open(list, AddMemberActivity.class);
        assertTrue(!form.findViewById(R.id.nt_right_iv).isEnabled());
        ((EditText) form.findViewById(R.id.et_name)).setText("Zoe");
        ((EditText) form.findViewById(R.id.et_phone)).setText("13912345678");
        form.findViewById(R.id.rl_sex).performClick();
        form.findViewById(R.id.rl_birth).performClick();
        ((NumberPicker) popupView(R.id.wheel_year)).setValue(1980);
        ((NumberPicker) popupView(R.id.wheel_month)).setValue(5);
        ((NumberPicker) popupView(R.id.wheel_day)).setValue(20);
        popupView(R.id.wheel_ok).performClick();
        form.findViewById(R.id.rl_height).performClick();
        ((NumberPicker) popupView(R.id.wheel_picker)).setValue(142);
        popupView(R.id.wheel_ok).performClick();
        form.findViewById(R.id.rl_weight).performClick();
        ((NumberPicker) popupView(R.id.wheel_picker)).setValue(69);
        popupView(R.id.wheel_ok).performClick();
        assertEquals("172", text(form, R.id.tv_height));

        // Avatar from the album, cropped.
        form.findViewById(R.id.rl_avatar).performClick();
        popupView(R.id.album_linear).performClick();
        AlbumImageFileActivity picker = open(form, AlbumImageFileActivity.class);
        GridView grid = picker.findViewById(R.id.gridView);
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.cbIv).performClick();
        handBack(form, picker);
        cropAvatar(form);

        form.findViewById(R.id.nt_right_iv).performClick();
        handBack(list, form);
        waitUntil(() -> rows(rows).contains("Z|Zoe"));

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
        MemberDetailActivity detail = open(list, MemberDetailActivity.class);
        waitUntil(() -> text(detail, R.id.tv_name).equals("Zoe"));
        detail.findViewById(R.id.nt_feedback_tv).performClick();
        form = open(detail, AddMemberActivity.class);
        ((EditText) form.findViewById(R.id.et_name)).setText("Zoe Li");
        form.findViewById(R.id.rl_avatar).performClick();
        popupView(R.id.camera_linear).performClick();
        AddMemberActivity editForm = form;
        waitUntil(() -> shadowOf(editForm).peekNextStartedActivity() != null);
        Intent camera = shadowOf(form).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera writes the file behind the app's FileProvider URI (external-path ".").
        writePicture(new FileOutputStream(new File(Environment.getExternalStorageDirectory(),
                output.getPath().substring("/external/".length()))), Color.GREEN);
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
        cropAvatar(form);
        String oldFace = saved.getString("Face");
        form.findViewById(R.id.nt_right_iv).performClick();
        handBack(detail, form);
        waitUntil(() -> text(detail, R.id.tv_name).equals("Zoe Li"));
        saved = postAsUser(user, "MCGetMemberList.ashx").getJSONArray("result").getJSONObject(0);
        assertTrue(!saved.getString("Face").equals(oldFace));

        // Delete, confirmed: the detail closes and the row leaves the list.
        detail.findViewById(R.id.nt_feedback_tv).performClick();
        form = open(detail, AddMemberActivity.class);
        form.findViewById(R.id.btn_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        handBack(detail, form);
        assertTrue(detail.isFinishing());
        handBack(list, detail);
        assertTrue(rows(rows).isEmpty());
        assertTrue(postAsUser(user, "MCGetMemberList.ashx").getJSONArray("result").isEmpty());
    }

    /** The texts a screen's list shows, row by row (the record list's summaries). */
    private static List<String> texts(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    @Test
    public void j17PatientDetailContactsRecordsAndAvatar() {
        UserInfo user = loginAs("13800000017", "secret17");
        addMember(this, user, "Mia", "sex", "2", "birthyear", "1990", "birthmonth", "3", "height", "165", "weight", "50",
                "phone", "13700000017", "wxid", "mia_wx", "address", "Harbour Road 1", "remark", "allergic to penicillin",
                "face", "logo.png");
        addMember(this, user, "Ned");
        postAsUser(user, "MCAddTopic.ashx", "memberid", "1", "membername", "Mia", "summary", "Fever", "date", "2024-01-02");
        postAsUser(user, "MCAddTopic.ashx", "memberid", "1", "membername", "Mia", "summary", "Cough", "date", "2024-02-03");
        postAsUser(user, "MCAddTopic.ashx", "memberid", "2", "membername", "Ned", "summary", "Sprain", "date", "2024-03-04");

        PatientListActivity list = Robolectric.buildActivity(PatientListActivity.class,
                new Intent(app, PatientListActivity.class)).setup().get();
        ListView rows = list.findViewById(R.id.patient_list);
        waitUntil(() -> rows(rows).size() == 2);
        rows.performItemClick(null, 1, 0);
        MemberDetailActivity detail = open(list, MemberDetailActivity.class);
        waitUntil(() -> text(detail, R.id.tv_name).equals("Mia"));
        int age = Calendar.getInstance().get(Calendar.YEAR) - 1990;
        assertEquals("13700000017 mia_wx 女 " + age + "岁 165cm 50kg Harbour Road 1 allergic to penicillin 查看病历（2）",
                text(detail, R.id.tv_phone) + " " + text(detail, R.id.tv_wxid) + " " + text(detail, R.id.tv_sex) + " "
                        + text(detail, R.id.tv_age) + " " + text(detail, R.id.tv_height) + " " + text(detail, R.id.tv_weight)
                        + " " + text(detail, R.id.tv_address) + " " + text(detail, R.id.tv_remark) + " "
                        + text(detail, R.id.btn_record));

        detail.findViewById(R.id.tv_sms).performClick();
        Intent sms = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO + " smsto:13700000017", sms.getAction() + " " + sms.getData());
        detail.findViewById(R.id.tv_call).performClick();
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:13700000017", call.getAction() + " " + call.getData());

        // With WeChat installed: WeChat opens and the id is on the clipboard.
        ComponentName wechat = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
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
        MedicalRecordActivity records = open(detail, MedicalRecordActivity.class);
        assertEquals("Mia", text(records, R.id.nt_title_tv));
        ListView recordRows = records.findViewById(R.id.listView);
        waitUntil(() -> texts(recordRows, R.id.rdTitleTv).size() == 2);
        assertEquals("[Cough, Fever]", texts(recordRows, R.id.rdTitleTv).toString());

        // The avatar, full size.
        detail.findViewById(R.id.iv_face).performClick();
        GestureImagePagerActivity viewer = open(detail, GestureImagePagerActivity.class);
        String[] shown = viewer.getIntent().getStringArrayExtra("intent_images");
        assertEquals(server.baseUrl() + "pics/logo.png", shown[0]);
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) viewer.findViewById(R.id.pager)).getAdapter().getCount());
    }
}
