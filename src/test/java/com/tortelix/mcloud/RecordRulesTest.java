/*
 * Checks the rules and failure paths under the record screens. It covers how the list treats
 * refused or unanswered pages, how the detail reports a record deleted elsewhere, and when the add
 * screen allows release and how it caps tags. It also covers how release reports a refused upload
 * or a refused record, plus two unit-level rules for parcelling records and loading rotated
 * photos. Refusals are produced by storing a wrong user secret so that signed requests fail, or by
 * altering the upload token, and each is undone before the retry that should succeed.
 */
package com.tortelix.mcloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Parcel;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.tortelix.mcloud.activity.AddMedicalRecordActivity;
import com.tortelix.mcloud.activity.MedicalRecordActivity;
import com.tortelix.mcloud.activity.MedicalRecordDetailActivity;
import com.tortelix.mcloud.activity.SelectTagActivity;
import com.tortelix.mcloud.application.AppConfig;
import com.tortelix.mcloud.bean.MedicalRecordInfo;
import com.tortelix.mcloud.bean.UserInfo;
import com.tortelix.mcloud.util.BitmapUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

/** The rules and error paths the record jobs rest on. */
public class RecordRulesTest extends AppTest {

    /**
     * Toast text shown when the server refuses a request's signature.
     */
    private static final String REFUSED = "Signature check failed, please try again";

    /** The stored user secret no longer matches the server's: every signed request is refused. */
    private void setSecret(String secret) {
        // commit writes synchronously, so the new secret is stored before the next request reads
        // it.
        userPrefs().edit().putString("key_usersecret", secret).commit();
    }

    @Test
    public void listKeepsOrClearsRowsOnRefusedPagesAndShowsWhy() {
        UserInfo user = loginAs("13800000021", "secret21");
        for (int i = 1; i <= 25; i++) {
            addRecord(user, "note" + i, "t");
        }
        MedicalRecordActivity list = Robolectric.buildActivity(MedicalRecordActivity.class).setup().get();
        // 25 records give a full first page of 20 and a second page of 5.
        waitUntil(() -> recordRows(list).getCount() == 20);

        // a refused later page keeps the rows shown
        setSecret("stale");
        // Drags up until a toast appears; with the stale secret the second-page request is
        // refused.
        for (int i = 0; i < 10 && ShadowToast.getTextOfLatestToast() == null; i++) {
            drag(listView(list), -200);
        }
        waitForToast(REFUSED);
        // A refused later page keeps the 20 rows already shown.
        assertEquals(20, recordRows(list).getCount());

        // a refused first page empties the list
        ShadowToast.reset();
        listView(list).setSelection(0);
        drag(listView(list), 300);
        waitForToast(REFUSED);
        // A refused refresh of the first page clears the rows.
        assertEquals(0, recordRows(list).getCount());

        // With the right secret restored, a refresh loads the first page again.
        setSecret(user.getUserSecret());
        drag(listView(list), 300);
        waitUntil(() -> recordRows(list).getCount() == 20);

        // no answer at all: the generic error, the rows stay
        server.stop();
        drag(listView(list), 300);
        waitForToast(list.getString(R.string.postal_error));
        assertEquals(20, recordRows(list).getCount());
    }

    @Test
    public void detailOfARecordDeletedElsewhereShowsTheServersAnswer() {
        UserInfo user = loginAs("13800000022", "secret22");
        addRecord(user, "gone", "t");
        MedicalRecordActivity list = Robolectric.buildActivity(MedicalRecordActivity.class).setup().get();
        waitUntil(() -> recordRows(list).getCount() == 1);
        // Deletes the record behind the list's back, so the list still shows it.
        postAsUser(user, "MCDelTopic.ashx", "topicid", "" + recordRows(list).getItem(0).getTopicID());

        tapRow(listView(list), 1);
        MedicalRecordDetailActivity detail = follow(list, MedicalRecordDetailActivity.class);
        // The detail shows the server's message and never reveals the feedback button, since no
        // record loaded.
        waitForToast("No such record");
        assertFalse(detail.findViewById(R.id.nt_feedback_tv).isShown());

        ShadowToast.reset();
        // Deleting the missing record is refused with the same message, and the detail stays open.
        detail.findViewById(R.id.tv_delete).performClick();
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        waitForToast("No such record");
        assertFalse(detail.isFinishing());
    }

    @Test
    public void newRecordNeedsContentAndKeepsAtMostThreeDistinctTags() {
        loginAs("13800000023", "secret23");
        AddMedicalRecordActivity add = Robolectric.buildActivity(AddMedicalRecordActivity.class).setup().get();
        // Release is enabled only while there is content: a non-empty remark turns it on, and
        // emptying it turns it off.
        assertFalse(add.findViewById(R.id.nt_feedback_tv).isEnabled());
        add.findViewById(R.id.medical_record_remark_layout).performClick();
        editText(add, "remark", "note");
        assertTrue(add.findViewById(R.id.nt_feedback_tv).isEnabled());
        add.findViewById(R.id.medical_record_remark_layout).performClick();
        editText(add, "remark", "");
        assertFalse(add.findViewById(R.id.nt_feedback_tv).isEnabled());

        // the tag screen: nothing to return while the input is empty or blank
        for (String tag : new String[]{"  ", "a", "b", "a", "c"}) {
            add.findViewById(R.id.medical_record_tag_add_layout).performClick();
            SelectTagActivity select = follow(add, SelectTagActivity.class);
            // The confirm button starts disabled while the input is empty.
            assertFalse(select.findViewById(R.id.nt_right_iv).isEnabled());
            ((EditText) select.findViewById(R.id.taginput)).setText(tag);
            select.findViewById(R.id.nt_right_iv).performClick();
            if (tag.trim().isEmpty()) {
                assertFalse(select.isFinishing());
                continue;
            }
            handBack(add, select);
        }
        // "a" chosen again moved to the end instead of being kept twice; a fourth is refused
        LinearLayout chips = add.findViewById(R.id.medical_record_tag_container);
        String shown = "";
        for (int i = 0; i < chips.getChildCount(); i++) {
            shown += text(chips.getChildAt(i), R.id.medical_record_adapter_tag);
        }
        // Choosing a again moved it after b, giving b a c; three chips is the cap.
        assertEquals("bac", shown);
        add.findViewById(R.id.medical_record_tag_add_layout).performClick();
        // A fourth add shows the tag_add toast and starts no tag screen.
        assertEquals(add.getString(R.string.tag_add), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(add).getNextStartedActivity());
        // tags alone are content: release follows them
        assertTrue(add.findViewById(R.id.nt_feedback_tv).isEnabled());
        // Each chip tap asks to remove that tag; once all are gone, release is disabled again.
        while (chips.getChildCount() > 0) {
            chips.getChildAt(0).findViewById(R.id.medical_record_adapter_tag).performClick();
            confirm(ShadowAlertDialog.getLatestAlertDialog());
        }
        assertFalse(add.findViewById(R.id.nt_feedback_tv).isEnabled());
    }

    @Test
    public void releaseShowsRefusedUploadAndRefusedRecordAndCanBeRetried() throws Exception {
        UserInfo user = loginAs("13800000024", "secret24");
        SharedPreferences settings = settings();
        Robolectric.buildActivity(MedicalRecordActivity.class).setup();
        // Opening the list stores the upload URL and token, so the test waits for them before
        // reading the token.
        waitUntil(() -> !settings.getString(AppConfig.UP_URL_KEY, "").isEmpty());
        String token = settings.getString(AppConfig.UP_TOKEN_KEY, "");

        AddMedicalRecordActivity add = Robolectric.buildActivity(AddMedicalRecordActivity.class).setup().get();
        add.findViewById(R.id.add_pic_btn).performClick();
        takePhoto(add);
        // a token the upload host never issued (its signature part altered)
        settings.edit().putString(AppConfig.UP_TOKEN_KEY, token.replaceFirst(":", ":x")).commit();
        // The altered token makes the upload fail with the host's message, and the add screen
        // stays open for a retry.
        add.findViewById(R.id.nt_feedback_tv).performClick();
        waitForToast("bad token");
        assertFalse(add.isFinishing());

        // uploaded, but the record itself refused
        settings.edit().putString(AppConfig.UP_TOKEN_KEY, token).commit();
        setSecret("stale");
        add.findViewById(R.id.nt_feedback_tv).performClick();
        waitForToast(REFUSED);
        assertFalse(add.isFinishing());

        setSecret(user.getUserSecret());
        // With both right, release finishes the screen, and the server's first record carries one
        // picture, not one per attempt.
        add.findViewById(R.id.nt_feedback_tv).performClick();
        waitUntil(add::isFinishing);
        assertEquals(1, postAsUser(user, "MCGetTopicList.ashx", "pagenum", "0").getJSONArray("result")
                .getJSONObject(0).getJSONArray("Pics").size());
    }

    @Test
    public void aRecordWithNoPicturesLeavesTheNextRecordInTheParcelIntact() {
        // An empty pictures array is written first, and the record after it must still read back
        // whole.
        MedicalRecordInfo first = new MedicalRecordInfo();
        first.setSummary("first");
        first.setPics(new String[0]);
        MedicalRecordInfo second = new MedicalRecordInfo();
        second.setTopicID(7);
        second.setSummary("second");
        second.setTag1("Heart");
        second.setPics(new String[]{"a.jpg", "b.jpg"});
        Parcel parcel = Parcel.obtain();
        parcel.writeTypedList(Arrays.asList(first, second));
        parcel.setDataPosition(0);
        List<MedicalRecordInfo> back = parcel.createTypedArrayList(MedicalRecordInfo.CREATOR);
        parcel.recycle();

        assertEquals("first", back.get(0).getSummary());
        // The empty array reads back as null.
        assertNull(back.get(0).getPics());
        assertEquals(7, back.get(1).getTopicID());
        assertEquals("second", back.get(1).getSummary());
        assertEquals("Heart", back.get(1).getTag1());
        assertArrayEquals(second.getPics(), back.get(1).getPics());
    }

    @Test
    public void aPhotoNarrowerThanTheTargetIsStillTurnedAsItsExifSays() throws Exception {
        // A 300 by 400 JPEG, narrower than the 750 target, tagged as rotated 90 degrees.
        File photo = new File(app.getCacheDir(), "narrow.jpg");
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        // No scaling is needed at this size, yet the EXIF rotation still applies: the size swaps
        // to 400 by 300.
        Bitmap loaded = BitmapUtils.loadScaledBitmap(photo.getPath(), 750);
        assertEquals(400, loaded.getWidth());
        assertEquals(300, loaded.getHeight());
    }
}
