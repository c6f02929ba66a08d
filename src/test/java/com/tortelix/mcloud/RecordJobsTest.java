/*
 * Drives the medical-record screens end to end under Robolectric against the stub server. Each
 * test logs in, seeds records through server posts made as the user, builds the list activity,
 * then moves between screens by clicking views and following the activities they start. The list
 * helpers read the adapter's rows, so assertions check the data behind the list rather than drawn
 * views. Loading is asynchronous, so every check that depends on a server answer first waits on a
 * condition. Order inside each test matters, since later steps reuse the list, detail and editor
 * activities opened earlier.
 */
package com.tortelix.mcloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;

import androidx.viewpager.widget.ViewPager;

import com.tortelix.mcloud.activity.AddMedicalRecordActivity;
import com.tortelix.mcloud.activity.AlbumImageFileActivity;
import com.tortelix.mcloud.activity.GestureImagePagerActivity;
import com.tortelix.mcloud.activity.MedicalRecordActivity;
import com.tortelix.mcloud.activity.MedicalRecordDetailActivity;
import com.tortelix.mcloud.activity.PatientListActivity;
import com.tortelix.mcloud.activity.SelectTagActivity;
import com.tortelix.mcloud.activity.ShowTagActivity;
import com.tortelix.mcloud.application.AppConfig;
import com.tortelix.mcloud.bean.MedicalRecordInfo;
import com.tortelix.mcloud.bean.UserInfo;
import com.tortelix.mcloud.view.HorizontalListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import server.StubServer;

/** The record jobs, each from its start screen against the stub server. */
public class RecordJobsTest extends AppTest {

    /**
     * Collects the summary of every row the list adapter holds, in adapter order, so tests can
     * check positions such as newest first.
     */
    static List<String> summaries(Activity list) {
        List<String> texts = new ArrayList<>();
        for (MedicalRecordInfo info : recordRows(list).getItems()) {
            texts.add(info.getSummary());
        }
        return texts;
    }

    @Test
    public void recordListPagesRefreshesSearchesAndFilters() {
        // Records are added oldest first, note1 to note25, with even numbers tagged even and odd
        // numbers tagged odd, which gives 12 even and 13 odd.
        UserInfo user = loginAs("13800000011", "secret11");
        for (int i = 1; i <= 25; i++) {
            addRecord(user, "note" + i, i % 2 == 0 ? "even" : "odd");
        }
        MedicalRecordActivity list = Robolectric.buildActivity(MedicalRecordActivity.class).setup().get();
        ListView listView = listView(list);
        // The first page holds 20 rows, newest first, so note25 leads and 5 records are left for a
        // second page.
        waitUntil(() -> recordRows(list).getCount() == 20);
        assertEquals("note25", summaries(list).get(0));
        LinearLayout tagBar = list.findViewById(R.id.container);
        // Three chips: the all-tags entry at index 0, then two tag chips.
        assertEquals(3, tagBar.getChildCount());
        assertEquals("#" + StubServer.ALL_TAGS_LABEL + "#", text(tagBar.getChildAt(0), R.id.tv_tag));

        // scrolling to the end loads the next page
        for (int i = 0; i < 10 && recordRows(list).getCount() == 20; i++) {
            // Drags up until a second page is requested; the loop stops as soon as the count
            // changes and gives up after ten tries.
            drag(listView, -200);
        }
        waitUntil(() -> recordRows(list).getCount() == 25);
        // After paging, the oldest record sits last, at index 24.
        assertEquals("note1", summaries(list).get(24));

        // pull to refresh shows a record added meanwhile, from the first page again
        postAsUser(user, "MCAddTopic.ashx", "summary", "fresh", "memberid", "0");
        // Scrolling to the top first lets the downward drag act as a pull to refresh.
        listView.setSelection(0);
        drag(listView, 300);
        // A refresh restarts from the first page, so the count falls back to 20 and the new record
        // leads.
        waitUntil(() -> recordRows(list).getCount() == 20 && "fresh".equals(summaries(list).get(0)));

        // keyword search, then clearing it
        EditText search = list.findViewById(R.id.search);
        search.setText("note2");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // note2 matches note2 and note20 to note25, which makes seven rows.
        waitUntil(() -> recordRows(list).getCount() == 7);
        list.findViewById(R.id.btnClearSearch).performClick();
        // Clearing the search brings back the unfiltered first page.
        waitUntil(() -> recordRows(list).getCount() == 20);

        // a tag of the tag bar
        tagBar.getChildAt(2).performClick();
        // Index 2 is the even chip; 12 records carry that tag, so they all fit on one page.
        assertEquals("#even#", text(tagBar.getChildAt(2), R.id.tv_tag));
        waitUntil(() -> recordRows(list).getCount() == 12);

        // the all-tags screen: a tag, then the "any tag" entry
        for (String pick : new String[]{"odd", list.getString(R.string.other_tabs)}) {
            list.findViewById(R.id.nt_subtitle_tv).performClick();
            ShowTagActivity tags = follow(list, ShowTagActivity.class);
            ListView tagList = tags.findViewById(R.id.tag_list);
            waitUntil(() -> tagList.getCount() == 3);
            int index = pick.equals("odd") ? 0 : 2;
            assertEquals(pick, text(tagList.getChildAt(index), R.id.tagTv));
            tapRow(tagList, index);
            // Returns the tag screen's result to the list, which reloads filtered by it.
            handBack(list, tags);
            if (pick.equals("odd")) {
                // All 13 odd records fit on one page; the title and the tag bar's second chip now
                // show the chosen tag.
                waitUntil(() -> recordRows(list).getCount() == 13);
                assertEquals("odd", text(list, R.id.nt_title_tv));
                assertEquals("#odd#", text(tagBar.getChildAt(1), R.id.tv_tag));
            } else {
                // The any-tag entry drops the filter, giving a full first page and the default
                // title.
                waitUntil(() -> recordRows(list).getCount() == 20);
                assertEquals(list.getString(R.string.medical_record), text(list, R.id.nt_title_tv));
            }
        }
    }

    /** From the list, the detail of its first row. */
    MedicalRecordDetailActivity openFirstRow(MedicalRecordActivity list) {
        // Row position 1 is tapped for the first record, and later row 2 matches adapter index 1,
        // so the list view places one entry ahead of the records.
        tapRow(listView(list), 1);
        MedicalRecordDetailActivity detail = follow(list, MedicalRecordDetailActivity.class);
        // The feedback button shows only once a record has loaded, so its visibility marks the end
        // of loading.
        waitUntil(() -> detail.findViewById(R.id.nt_feedback_tv).isShown());
        return detail;
    }

    @Test
    public void recordDetailShowsTextsTagsAndPictures() {
        UserInfo user = loginAs("13800000012", "secret12");
        // The record carries two tags and two picture keys, given in key2 as a comma-separated
        // list.
        postAsUser(user, "MCAddTopic.ashx", "summary", "Headache", "diagnose", "Migraine", "remark", "Dark room",
                "date", "2024-5-6", "memberid", "0", "membername", "Bob", "tag1", "flu", "tag2", "pain",
                "key2", "k1.jpg,k2.jpg");
        MedicalRecordActivity list = Robolectric.buildActivity(MedicalRecordActivity.class).setup().get();
        waitUntil(() -> recordRows(list).getCount() == 1);
        MedicalRecordDetailActivity detail = openFirstRow(list);
        // The unpadded date given to the server comes back zero-padded and joined with the
        // patient's name.
        assertEquals("2024-05-06 Bob", text(detail, R.id.tv_name_date));
        assertEquals("Headache", text(detail, R.id.tv_summary));
        assertEquals("Migraine", text(detail, R.id.tv_diagnose));
        assertEquals("Dark room", text(detail, R.id.tv_remark));
        // The two tags are joined with a space.
        assertEquals("flu pain", text(detail, R.id.tv_tag_des));

        GridView grid = detail.findViewById(R.id.grid_pics);
        // Lets the grid lay out its children before they are counted.
        idle();
        assertEquals(2, grid.getChildCount());
        // Tapping the second picture starts the viewer with the full list of image URLs, built
        // from the server's pics path and each key.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent viewerRequest = started(detail, GestureImagePagerActivity.class);
        assertArrayEquals(new String[]{server.baseUrl() + "pics/k1.jpg", server.baseUrl() + "pics/k2.jpg"},
                viewerRequest.getStringArrayExtra("intent_images"));
        GestureImagePagerActivity viewer = open(GestureImagePagerActivity.class, viewerRequest);
        ViewPager pager = viewer.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        // The pager opens on the tapped position, 1.
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void editRecordTwiceThenDeleteIt() {
        UserInfo user = loginAs("13800000014", "secret14");
        postAsUser(user, "MCAddTopic.ashx", "summary", "s1", "diagnose", "d1", "remark", "r1", "memberid", "0",
                "membername", "Bob", "tag1", "flu", "key2", "k1.jpg");
        MedicalRecordActivity list = Robolectric.buildActivity(MedicalRecordActivity.class).setup().get();
        waitUntil(() -> recordRows(list).getCount() == 1);
        MedicalRecordDetailActivity detail = openFirstRow(list);
        // Each row gives the field to edit, its new text, then the summary and diagnose the detail
        // should show after saving.
        String[][] edits = {{"summary", "s2", "s2", "d1"}, {"diagnose", "d2", "s2", "d2"}};
        for (String[] edit : edits) {
            detail.findViewById(R.id.tv_edit).performClick();
            AddMedicalRecordActivity editor = follow(detail, AddMedicalRecordActivity.class);
            boolean first = edit[0].equals("summary");
            assertEquals(first ? "s1 d1" : "s2 d1", text(editor, R.id.medical_record_summary) + " "
                    + text(editor, R.id.medical_record_diagnose)); // the texts apart, as last saved
            // Tapping a field's layout opens its text editor so that editText can fill it.
            editor.findViewById(first ? R.id.medical_record_summary_layout : R.id.medical_record_diagnose_layout).performClick();
            editText(editor, edit[0], edit[1]);
            editor.findViewById(R.id.nt_feedback_tv).performClick();
            // The editor's result goes back to the detail, which reloads; the remark, the tag and
            // the single picture must survive each edit.
            handBack(detail, editor);
            waitUntil(() -> text(detail, R.id.tv_summary).equals(edit[2]) && text(detail, R.id.tv_diagnose).equals(edit[3]));
            assertEquals("r1", text(detail, R.id.tv_remark));
            assertEquals("flu", text(detail, R.id.tv_tag_des));
            assertEquals(1, ((GridView) detail.findViewById(R.id.grid_pics)).getAdapter().getCount());
        }
        detail.findViewById(R.id.nt_left_iv).performClick();
        handBack(list, detail);
        assertEquals("s2d2r1", summaries(list).get(0)); // the list row joins the three texts
        // List rows use a thumbnail URL: k1.jpg becomes k1_320.jpg, with _320 placed before the
        // extension.
        assertEquals(server.baseUrl() + "pics/k1_320.jpg", recordRows(list).getItem(0).getPics()[0]);

        MedicalRecordDetailActivity again = openFirstRow(list);
        // Deleting asks for confirmation. Once confirmed, the detail returns to the list, which
        // drops the row, and the server's first page is empty too.
        again.findViewById(R.id.tv_delete).performClick();
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        handBack(list, again);
        assertEquals(0, recordRows(list).getCount());
        assertEquals(0, postAsUser(user, "MCGetTopicList.ashx", "pagenum", "0").getJSONArray("result").size());
    }

    @Test
    public void addRecordBehindExpiryCheck() throws Exception {
        UserInfo user = loginAs("13800000013", "secret13");
        // One record so the list has something to load, and one added patient so the picker shows
        // two rows.
        addRecord(user, "earlier", "flu");
        postAsUser(user, "MCAddMember.ashx", "membername", "Alice", "sex", "2");
        allowStorageAndCamera();
        putPicture("DCIM/Camera", "album1.jpg", Color.RED); // the album holds one picture

        MedicalRecordActivity list = Robolectric.buildActivity(MedicalRecordActivity.class).setup().get();
        // Also waits for the upload URL to be stored in settings, which release needs to upload
        // pictures.
        waitUntil(() -> recordRows(list).getCount() == 1
                && !settings().getString(AppConfig.UP_URL_KEY, "").isEmpty());

        // unpaid: the expiry dialog instead of the add screen
        list.findViewById(R.id.nt_right_iv).performClick();
        // Without payment, the add button shows the expiry dialog and starts no activity.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog expired = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your free period has ended", text(expired.getWindow().getDecorView(), R.id.dialog_title));
        assertNull(shadowOf(list).peekNextStartedActivity());
        expired.findViewById(R.id.dialog_close).performClick();

        // Once the stub server marks the user paid, the same button opens the add screen, whose
        // release button starts disabled because it has no content yet.
        server.markPaid(user.getUserID(), 30);
        list.findViewById(R.id.nt_right_iv).performClick();
        AddMedicalRecordActivity add = follow(list, AddMedicalRecordActivity.class);
        assertFalse(add.findViewById(R.id.nt_feedback_tv).isEnabled());

        // patient, from the patient list in pick mode
        add.findViewById(R.id.release_patient).performClick();
        PatientListActivity patients = follow(add, PatientListActivity.class);
        ListView patientList = patients.findViewById(R.id.patient_list);
        // The patient added earlier sits at row 1.
        waitUntil(() -> patientList.getCount() == 2);
        tapRow(patientList, 1);
        handBack(add, patients);
        assertEquals("Alice", text(add, R.id.medical_record_member_name));

        // date
        add.findViewById(R.id.release_date).performClick();
        ((NumberPicker) popupView(R.id.wheel_year)).setValue(2023);
        ((NumberPicker) popupView(R.id.wheel_month)).setValue(3);
        ((NumberPicker) popupView(R.id.wheel_day)).setValue(5);
        popupClick(R.id.wheel_ok);
        // The shown date is the date string resource formatted with the wheel values.
        assertEquals(add.getString(R.string.date, 2023, 3, 5), text(add, R.id.date_tv));

        // tags: one the server suggests, one typed
        for (String tag : new String[]{"flu", "cough"}) {
            add.findViewById(R.id.medical_record_tag_add_layout).performClick();
            SelectTagActivity select = follow(add, SelectTagActivity.class);
            GridView grid = select.findViewById(R.id.tag_grid);
            waitUntil(() -> grid.getCount() == 1);
            if (tag.equals("flu")) {
                idle();
                grid.performItemClick(grid.getChildAt(0), 0, 0);
            } else {
                ((EditText) select.findViewById(R.id.taginput)).setText(tag);
                select.findViewById(R.id.nt_right_iv).performClick();
            }
            handBack(add, select);
        }
        LinearLayout tagChips = add.findViewById(R.id.medical_record_tag_container);
        // Both tags appear as chips.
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
        // The picture-source popup's album entry opens the album grid holding the one stored
        // picture.
        popupClick(R.id.album_linear);
        AlbumImageFileActivity picker = follow(add, AlbumImageFileActivity.class);
        GridView photos = picker.findViewById(R.id.gridView);
        idle();
        assertEquals(1, photos.getCount());
        // Ticking the picture's check box selects it, and confirm hands the selection back.
        photos.getChildAt(0).findViewById(R.id.cbIv).performClick();
        picker.findViewById(R.id.confirm_layout).performClick();
        handBack(add, picker);

        // a picture from the camera
        add.findViewById(R.id.add_pic_btn).performClick();
        takePhoto(add);
        // The album picture plus the camera photo make two thumbnails.
        assertEquals(2, ((HorizontalListView) add.findViewById(R.id.pics_container)).getAdapter().getCount());

        // release: the pictures are uploaded, then the record is added
        add.findViewById(R.id.nt_feedback_tv).performClick();
        // Release uploads the pictures, adds the record and returns to the list, which reloads.
        handBack(list, add);
        waitUntil(() -> recordRows(list).getCount() == 2);
        MedicalRecordInfo record = recordRows(list).getItem(1); // older than the one of today
        assertEquals("Fever & cough, 3 days", record.getSummary());
        // The earlier chosen date sorts the new record to adapter index 1, which is list row 2;
        // the row shows the zero-padded date and the patient.
        assertEquals("2023-03-05 Alice", text(row(listView(list), 2), R.id.timeTv));
        assertEquals(2, record.getPics().length);
        assertEquals(View.VISIBLE, row(listView(list), 2).findViewById(R.id.photo2).getVisibility());
        // Each picture URL must serve a decodable image, which shows the upload reached the stub
        // server.
        for (String pic : record.getPics()) {
            HttpURLConnection c = (HttpURLConnection) new URL(pic).openConnection();
            assertEquals(200, c.getResponseCode());
            assertNotNull(BitmapFactory.decodeStream(c.getInputStream()));
        }
    }
}
