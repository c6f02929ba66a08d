package com.tortelix.mcloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.tortelix.mcloud.activity.AddMedicalRecordActivity;
import com.tortelix.mcloud.activity.AlbumImageFileActivity;
import com.tortelix.mcloud.activity.GestureImagePagerActivity;
import com.tortelix.mcloud.activity.MedicalRecordActivity;
import com.tortelix.mcloud.activity.MedicalRecordDetailActivity;
import com.tortelix.mcloud.activity.PatientListActivity;
import com.tortelix.mcloud.activity.SelectTagActivity;
import com.tortelix.mcloud.activity.ShowTagActivity;
import com.tortelix.mcloud.adapter.MedicalRecordAdapter;
import com.tortelix.mcloud.application.AppConfig;
import com.tortelix.mcloud.bean.MedicalRecordInfo;
import com.tortelix.mcloud.bean.UserInfo;
import com.tortelix.mcloud.view.HorizontalListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import server.StubServer;

/** The record jobs J11-J14, each from its start screen against the stub server. */
public class RecordJobsTest extends AppTest {

    /**
     * Robolectric gives each test a new external storage directory, while the app keeps the one of its first
     * use in AppConfig's constants (as one device process would); the FileProvider must see that one too.
     */
    @Before
    public void keepExternalStorage() {
        keepAppConfigStorage();
    }

    static void keepAppConfigStorage() {
        ShadowEnvironment.setExternalStorageDirectory(new File(AppConfig.IMAGE_CACHE_DIR).getParentFile().getParentFile().toPath());
    }

    static void addRecord(AppTest test, UserInfo user, String summary, String tag) {
        test.postAsUser(user, "MCAddTopic.ashx", "summary", summary, "memberid", "0", "tag1", tag);
    }

    static ListView listView(Activity list) {
        return list.findViewById(R.id.listView);
    }

    static MedicalRecordAdapter rows(Activity list) {
        return (MedicalRecordAdapter) ((HeaderViewListAdapter) listView(list).getAdapter()).getWrappedAdapter();
    }

    static List<String> summaries(Activity list) {
        List<String> texts = new ArrayList<>();
        for (MedicalRecordInfo info : rows(list).getItems()) {
            texts.add(info.getSummary());
        }
        return texts;
    }

    /** A finger drag over the view: dy < 0 scrolls the list on, dy > 0 pulls it down from the top. */
    static void drag(View view, int dy) {
        shadowOf(Looper.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y0 = dy < 0 ? view.getHeight() - 10 : 10;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y0 + dy * i / 10f, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, y0 + dy, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row at the list position (header rows counted), scrolled into view. */
    static View row(ListView listView, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        listView.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        return listView.getChildAt(position - listView.getFirstVisiblePosition());
    }

    static void tapRow(ListView listView, int position) {
        listView.performItemClick(row(listView, position), position, listView.getItemIdAtPosition(position));
    }

    /** The screen the caller started (consumed from its queue). */
    Intent started(Activity from, Class<?> target) {
        return started(this, from, target);
    }

    static Intent started(AppTest test, Activity from, Class<?> target) {
        Intent intent = test.waitForStarted(from, target);
        shadowOf(from).getNextStartedActivity();
        return intent;
    }

    /** The finished screen's result handed back to its caller, as the system does. */
    static void handBack(Activity caller, Intent request, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void j11RecordListPagesRefreshesSearchesAndFilters() {
        UserInfo user = loginAs("13800000011", "secret11");
        for (int i = 1; i <= 25; i++) {
            addRecord(this, user, "note" + i, i % 2 == 0 ? "even" : "odd");
        }
        MedicalRecordActivity list = Robolectric.buildActivity(MedicalRecordActivity.class).setup().get();
        ListView listView = listView(list);
        waitUntil(() -> rows(list).getCount() == 20);
        assertEquals("note25", summaries(list).get(0));
        LinearLayout tagBar = list.findViewById(R.id.container);
        assertEquals(3, tagBar.getChildCount());
        assertEquals("#" + StubServer.ALL_TAGS_LABEL + "#", text(tagBar.getChildAt(0), R.id.tv_tag));

        // scrolling to the end loads the next page
        for (int i = 0; i < 10 && rows(list).getCount() == 20; i++) {
            drag(listView, -200);
        }
        waitUntil(() -> rows(list).getCount() == 25);
        assertEquals("note1", summaries(list).get(24));

        // pull to refresh shows a record added meanwhile, from the first page again
        postAsUser(user, "MCAddTopic.ashx", "summary", "fresh", "memberid", "0");
        listView.setSelection(0);
        drag(listView, 300);
        waitUntil(() -> rows(list).getCount() == 20 && "fresh".equals(summaries(list).get(0)));

        // keyword search, then clearing it
        EditText search = list.findViewById(R.id.search);
        search.setText("note2");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil(() -> rows(list).getCount() == 7);
        list.findViewById(R.id.btnClearSearch).performClick();
        waitUntil(() -> rows(list).getCount() == 20);

        // a tag of the tag bar
        tagBar.getChildAt(2).performClick();
        assertEquals("#even#", text(tagBar.getChildAt(2), R.id.tv_tag));
        waitUntil(() -> rows(list).getCount() == 12);

        // the all-tags screen: a tag, then the "any tag" entry
        for (String pick : new String[]{"odd", list.getString(R.string.other_tabs)}) {
            list.findViewById(R.id.nt_subtitle_tv).performClick();
            Intent request = started(list, ShowTagActivity.class);
            ShowTagActivity tags = Robolectric.buildActivity(ShowTagActivity.class, request).setup().get();
            ListView tagList = tags.findViewById(R.id.tag_list);
            waitUntil(() -> tagList.getCount() == 3);
            int index = pick.equals("odd") ? 0 : 2;
            assertEquals(pick, text(tagList.getChildAt(index), R.id.tagTv));
            tapRow(tagList, index);
            handBack(list, request, tags);
            if (pick.equals("odd")) {
                waitUntil(() -> rows(list).getCount() == 13);
                assertEquals("odd", text(list, R.id.nt_title_tv));
                assertEquals("#odd#", text(tagBar.getChildAt(1), R.id.tv_tag));
            } else {
                waitUntil(() -> rows(list).getCount() == 20);
                assertEquals(list.getString(R.string.medical_record), text(list, R.id.nt_title_tv));
            }
        }
    }

    /** From the list, the detail of its first row. */
    MedicalRecordDetailActivity openFirstRow(MedicalRecordActivity list, Intent[] request) {
        tapRow(listView(list), 1);
        request[0] = started(list, MedicalRecordDetailActivity.class);
        MedicalRecordDetailActivity detail = Robolectric.buildActivity(MedicalRecordDetailActivity.class, request[0]).setup().get();
        waitUntil(() -> detail.findViewById(R.id.nt_feedback_tv).isShown());
        return detail;
    }

    @Test
    public void j12RecordDetailShowsTextsTagsAndPictures() {
        UserInfo user = loginAs("13800000012", "secret12");
        postAsUser(user, "MCAddTopic.ashx", "summary", "Headache", "diagnose", "Migraine", "remark", "Dark room",
                "date", "2024-5-6", "memberid", "0", "membername", "Bob", "tag1", "flu", "tag2", "pain",
                "key2", "k1.jpg,k2.jpg");
        MedicalRecordActivity list = Robolectric.buildActivity(MedicalRecordActivity.class).setup().get();
        waitUntil(() -> rows(list).getCount() == 1);
        Intent[] request = new Intent[1];
        MedicalRecordDetailActivity detail = openFirstRow(list, request);
        assertEquals("2024-05-06 Bob", text(detail, R.id.tv_name_date));
        assertEquals("Headache", text(detail, R.id.tv_summary));
        assertEquals("Migraine", text(detail, R.id.tv_diagnose));
        assertEquals("Dark room", text(detail, R.id.tv_remark));
        assertEquals("flu pain", text(detail, R.id.tv_tag_des));

        GridView grid = detail.findViewById(R.id.grid_pics);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, grid.getChildCount());
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent viewerRequest = started(detail, GestureImagePagerActivity.class);
        assertArrayEquals(new String[]{server.baseUrl() + "pics/k1.jpg", server.baseUrl() + "pics/k2.jpg"},
                viewerRequest.getStringArrayExtra("intent_images"));
        GestureImagePagerActivity viewer = Robolectric.buildActivity(GestureImagePagerActivity.class, viewerRequest).setup().get();
        ViewPager pager = viewer.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void j14EditRecordTwiceThenDeleteIt() {
        UserInfo user = loginAs("13800000014", "secret14");
        postAsUser(user, "MCAddTopic.ashx", "summary", "s1", "diagnose", "d1", "remark", "r1", "memberid", "0",
                "membername", "Bob", "tag1", "flu", "key2", "k1.jpg");
        MedicalRecordActivity list = Robolectric.buildActivity(MedicalRecordActivity.class).setup().get();
        waitUntil(() -> rows(list).getCount() == 1);
        Intent[] request = new Intent[1];
        MedicalRecordDetailActivity detail = openFirstRow(list, request);
        String[][] edits = {{"summary", "s2", "s2", "d1"}, {"diagnose", "d2", "s2", "d2"}};
        for (String[] edit : edits) {
            detail.findViewById(R.id.tv_edit).performClick();
            Intent editRequest = started(detail, AddMedicalRecordActivity.class);
            AddMedicalRecordActivity editor = Robolectric.buildActivity(AddMedicalRecordActivity.class, editRequest).setup().get();
            boolean first = edit[0].equals("summary");
            assertEquals(first ? "s1 d1" : "s2 d1", text(editor, R.id.medical_record_summary) + " "
                    + text(editor, R.id.medical_record_diagnose)); // the texts apart, as last saved
            editor.findViewById(first ? R.id.medical_record_summary_layout : R.id.medical_record_diagnose_layout).performClick();
            editText(editor, edit[0], edit[1]);
            editor.findViewById(R.id.nt_feedback_tv).performClick();
            waitUntil(editor::isFinishing);
            handBack(detail, editRequest, editor);
            waitUntil(() -> text(detail, R.id.tv_summary).equals(edit[2]) && text(detail, R.id.tv_diagnose).equals(edit[3]));
            assertEquals("r1", text(detail, R.id.tv_remark));
            assertEquals("flu", text(detail, R.id.tv_tag_des));
            assertEquals(1, ((GridView) detail.findViewById(R.id.grid_pics)).getAdapter().getCount());
        }
        detail.findViewById(R.id.nt_left_iv).performClick();
        handBack(list, request[0], detail);
        assertEquals("s2d2r1", summaries(list).get(0)); // the list row joins the three texts
        assertEquals(server.baseUrl() + "pics/k1_320.jpg", rows(list).getItem(0).getPics()[0]);

        MedicalRecordDetailActivity again = openFirstRow(list, request);
        again.findViewById(R.id.tv_delete).performClick();
        confirmDialog();
        waitUntil(again::isFinishing);
        handBack(list, request[0], again);
        assertEquals(0, rows(list).getCount());
        assertEquals(0, postAsUser(user, "MCGetTopicList.ashx", "pagenum", "0").getJSONArray("result").size());
    }

    /** A small real JPEG picture written to the file. */
    static void writeJpeg(OutputStream out, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    /** Types the text into the TextEditDialog the screen opened under the tag, and confirms it. */
    static void editText(AppCompatActivity screen, String tag, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
        ((EditText) dialog.getView().findViewById(R.id.input_edit)).setText(text);
        dialog.getView().findViewById(R.id.confirm_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The camera, through the add-picture popup: it writes the file the app asked for and answers OK. */
    static void takePhoto(AddMedicalRecordActivity add) throws Exception {
        shadowOf(add.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        add.findViewById(R.id.add_pic_btn).performClick();
        popupView(R.id.camera_linear).performClick();
        Intent shot = shadowOf(add).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        Uri output = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the FileProvider's "external" path is the external storage root
        File photo = new File(Environment.getExternalStorageDirectory(), output.getPath().substring("/external/".length()));
        writeJpeg(new FileOutputStream(photo), Color.BLUE);
        shadowOf(add).receiveResult(shot, Activity.RESULT_OK, null);
    }

    /** OK on the latest dialog (its click is delivered through the main looper). */
    static void confirmDialog() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View popupView(int id) {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    @Test
    public void j13AddRecordBehindExpiryCheck() throws Exception {
        UserInfo user = loginAs("13800000013", "secret13");
        addRecord(this, user, "earlier", "flu");
        postAsUser(user, "MCAddMember.ashx", "membername", "Alice", "sex", "2");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the album holds one picture
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "album1.jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera/");
        Uri inserted = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (Cursor row = app.getContentResolver().query(inserted, null, null, null, null)) {
            row.moveToFirst();
            File file = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)));
            file.getParentFile().mkdirs();
            writeJpeg(new FileOutputStream(file), Color.RED);
        }

        AppConfig.forceUpdate = false; // a fresh start: the first screen sends the usage report
        MedicalRecordActivity list = Robolectric.buildActivity(MedicalRecordActivity.class).setup().get();
        waitUntil(() -> rows(list).getCount() == 1
                && !app.getSharedPreferences("xml_setting", 0).getString(AppConfig.UP_URL_KEY, "").isEmpty());

        // unpaid: the expiry dialog instead of the add screen
        list.findViewById(R.id.nt_right_iv).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog expired = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your free period has ended", text(expired.getWindow().getDecorView(), R.id.dialog_title));
        assertNull(shadowOf(list).peekNextStartedActivity());
        expired.findViewById(R.id.dialog_close).performClick();

        server.markPaid(user.getUserID(), 30);
        list.findViewById(R.id.nt_right_iv).performClick();
        Intent addRequest = started(list, AddMedicalRecordActivity.class);
        AddMedicalRecordActivity add = Robolectric.buildActivity(AddMedicalRecordActivity.class, addRequest).setup().get();
        assertFalse(add.findViewById(R.id.nt_feedback_tv).isEnabled());

        // patient, from the patient list in pick mode
        add.findViewById(R.id.release_patient).performClick();
        Intent pickRequest = started(add, PatientListActivity.class);
        PatientListActivity patients = Robolectric.buildActivity(PatientListActivity.class, pickRequest).setup().get();
        ListView patientList = patients.findViewById(R.id.patient_list);
        waitUntil(() -> patientList.getCount() == 2);
        tapRow(patientList, 1);
        handBack(add, pickRequest, patients);
        assertEquals("Alice", text(add, R.id.medical_record_member_name));

        // date
        add.findViewById(R.id.release_date).performClick();
        ((NumberPicker) popupView(R.id.wheel_year)).setValue(2023);
        ((NumberPicker) popupView(R.id.wheel_month)).setValue(3);
        ((NumberPicker) popupView(R.id.wheel_day)).setValue(5);
        popupView(R.id.wheel_ok).performClick();
        assertEquals(add.getString(R.string.date, 2023, 3, 5), text(add, R.id.date_tv));

        // tags: one the server suggests, one typed
        for (String tag : new String[]{"flu", "cough"}) {
            add.findViewById(R.id.medical_record_tag_add_layout).performClick();
            Intent tagRequest = started(add, SelectTagActivity.class);
            SelectTagActivity select = Robolectric.buildActivity(SelectTagActivity.class, tagRequest).setup().get();
            GridView grid = select.findViewById(R.id.tag_grid);
            waitUntil(() -> grid.getCount() == 1);
            if (tag.equals("flu")) {
                shadowOf(Looper.getMainLooper()).idle();
                grid.performItemClick(grid.getChildAt(0), 0, 0);
            } else {
                ((EditText) select.findViewById(R.id.taginput)).setText(tag);
                select.findViewById(R.id.nt_right_iv).performClick();
            }
            handBack(add, tagRequest, select);
        }
        LinearLayout tagChips = add.findViewById(R.id.medical_record_tag_container);
        assertEquals(2, tagChips.getChildCount());

        // texts
        add.findViewById(R.id.medical_record_summary_layout).performClick();
        editText(add, "summary", "Fever & cough, 3 days");
        add.findViewById(R.id.medical_record_diagnose_layout).performClick();
        editText(add, "diagnose", "Influenza A");
        add.findViewById(R.id.medical_record_remark_layout).performClick();
        editText(add, "remark", "Rest, fluids");

        // a picture from the album
        add.findViewById(R.id.add_pic_btn).performClick();
        popupView(R.id.album_linear).performClick();
        Intent albumRequest = started(add, AlbumImageFileActivity.class);
        AlbumImageFileActivity picker = Robolectric.buildActivity(AlbumImageFileActivity.class, albumRequest).setup().get();
        GridView photos = picker.findViewById(R.id.gridView);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, photos.getCount());
        photos.getChildAt(0).findViewById(R.id.cbIv).performClick();
        picker.findViewById(R.id.confirm_layout).performClick();
        handBack(add, albumRequest, picker);

        // a picture from the camera
        takePhoto(add);
        assertEquals(2, ((HorizontalListView) add.findViewById(R.id.pics_container)).getAdapter().getCount());

        // release: the pictures are uploaded, then the record is added
        add.findViewById(R.id.nt_feedback_tv).performClick();
        waitUntil(add::isFinishing);
        handBack(list, addRequest, add);
        waitUntil(() -> rows(list).getCount() == 2);
        MedicalRecordInfo record = rows(list).getItem(1); // older than the one of today
        assertEquals("Fever & cough, 3 days", record.getSummary());
        assertEquals("2023-03-05 Alice", text(row(listView(list), 2), R.id.timeTv));
        assertEquals(2, record.getPics().length);
        assertEquals(View.VISIBLE, row(listView(list), 2).findViewById(R.id.photo2).getVisibility());
        for (String pic : record.getPics()) {
            HttpURLConnection c = (HttpURLConnection) new URL(pic).openConnection();
            assertEquals(200, c.getResponseCode());
            assertNotNull(BitmapFactory.decodeStream(c.getInputStream()));
        }
    }
}
