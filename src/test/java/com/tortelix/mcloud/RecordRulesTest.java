package com.tortelix.mcloud;

import static com.tortelix.mcloud.RecordJobsTest.drag;
import static com.tortelix.mcloud.RecordJobsTest.editText;
import static com.tortelix.mcloud.RecordJobsTest.handBack;
import static com.tortelix.mcloud.RecordJobsTest.listView;
import static com.tortelix.mcloud.RecordJobsTest.rows;
import static com.tortelix.mcloud.RecordJobsTest.started;
import static com.tortelix.mcloud.RecordJobsTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.tortelix.mcloud.activity.AddMedicalRecordActivity;
import com.tortelix.mcloud.activity.MedicalRecordActivity;
import com.tortelix.mcloud.activity.MedicalRecordDetailActivity;
import com.tortelix.mcloud.activity.SelectTagActivity;
import com.tortelix.mcloud.application.AppConfig;
import com.tortelix.mcloud.bean.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules and error paths the record jobs rest on. */
public class RecordRulesTest extends AppTest {

    private static final String REFUSED = "Signature check failed, please try again";

    @Before
    public void keepExternalStorage() {
        RecordJobsTest.keepAppConfigStorage();
    }

    /** The stored user secret no longer matches the server's: every signed request is refused. */
    private void setSecret(String secret) {
        app.getSharedPreferences("xml_userinfo", 0).edit().putString("key_usersecret", secret).commit();
    }

    @Test
    public void listKeepsOrClearsRowsOnRefusedPagesAndShowsWhy() {
        UserInfo user = loginAs("13800000021", "secret21");
        for (int i = 1; i <= 25; i++) {
            RecordJobsTest.addRecord(this, user, "note" + i, "t");
        }
        MedicalRecordActivity list = Robolectric.buildActivity(MedicalRecordActivity.class).setup().get();
        waitUntil(() -> rows(list).getCount() == 20);

        // a refused later page keeps the rows shown
        setSecret("stale");
        for (int i = 0; i < 10 && ShadowToast.getTextOfLatestToast() == null; i++) {
            drag(listView(list), -200);
        }
        waitForToast(REFUSED);
        assertEquals(20, rows(list).getCount());

        // a refused first page empties the list
        ShadowToast.reset();
        listView(list).setSelection(0);
        drag(listView(list), 300);
        waitForToast(REFUSED);
        assertEquals(0, rows(list).getCount());

        setSecret(user.getUserSecret());
        drag(listView(list), 300);
        waitUntil(() -> rows(list).getCount() == 20);

        // no answer at all: the generic error, the rows stay
        server.stop();
        drag(listView(list), 300);
        waitForToast(list.getString(R.string.postal_error));
        assertEquals(20, rows(list).getCount());
    }

    @Test
    public void detailOfARecordDeletedElsewhereShowsTheServersAnswer() {
        UserInfo user = loginAs("13800000022", "secret22");
        RecordJobsTest.addRecord(this, user, "gone", "t");
        MedicalRecordActivity list = Robolectric.buildActivity(MedicalRecordActivity.class).setup().get();
        waitUntil(() -> rows(list).getCount() == 1);
        postAsUser(user, "MCDelTopic.ashx", "topicid", "" + rows(list).getItem(0).getTopicID());

        tapRow(listView(list), 1);
        Intent request = started(this, list, MedicalRecordDetailActivity.class);
        MedicalRecordDetailActivity detail = Robolectric.buildActivity(MedicalRecordDetailActivity.class, request).setup().get();
        waitForToast("No such record");
        assertFalse(detail.findViewById(R.id.nt_feedback_tv).isShown());

        ShadowToast.reset();
        detail.findViewById(R.id.tv_delete).performClick();
        RecordJobsTest.confirmDialog();
        waitForToast("No such record");
        assertFalse(detail.isFinishing());
    }

    @Test
    public void newRecordNeedsContentAndKeepsAtMostThreeDistinctTags() {
        loginAs("13800000023", "secret23");
        AddMedicalRecordActivity add = Robolectric.buildActivity(AddMedicalRecordActivity.class).setup().get();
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
            Intent request = started(this, add, SelectTagActivity.class);
            SelectTagActivity select = Robolectric.buildActivity(SelectTagActivity.class, request).setup().get();
            assertFalse(select.findViewById(R.id.nt_right_iv).isEnabled());
            ((EditText) select.findViewById(R.id.taginput)).setText(tag);
            select.findViewById(R.id.nt_right_iv).performClick();
            if (tag.trim().isEmpty()) {
                assertFalse(select.isFinishing());
                continue;
            }
            handBack(add, request, select);
        }
        // "a" chosen again moved to the end instead of being kept twice; a fourth is refused
        LinearLayout chips = add.findViewById(R.id.medical_record_tag_container);
        String shown = "";
        for (int i = 0; i < chips.getChildCount(); i++) {
            shown += RecordJobsTest.text(chips.getChildAt(i), R.id.medical_record_adapter_tag);
        }
        assertEquals("bac", shown);
        add.findViewById(R.id.medical_record_tag_add_layout).performClick();
        assertEquals(add.getString(R.string.tag_add), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(add).getNextStartedActivity());
        // tags alone are content: release follows them
        assertTrue(add.findViewById(R.id.nt_feedback_tv).isEnabled());
        while (chips.getChildCount() > 0) {
            chips.getChildAt(0).findViewById(R.id.medical_record_adapter_tag).performClick();
            RecordJobsTest.confirmDialog();
        }
        assertFalse(add.findViewById(R.id.nt_feedback_tv).isEnabled());
    }

    @Test
    public void releaseShowsRefusedUploadAndRefusedRecordAndCanBeRetried() throws Exception {
        UserInfo user = loginAs("13800000024", "secret24");
        SharedPreferences settings = app.getSharedPreferences("xml_setting", 0);
        AppConfig.forceUpdate = false; // a fresh start: the first screen sends the usage report
        Robolectric.buildActivity(MedicalRecordActivity.class).setup();
        waitUntil(() -> !settings.getString(AppConfig.UP_URL_KEY, "").isEmpty());
        String token = settings.getString(AppConfig.UP_TOKEN_KEY, "");

        AddMedicalRecordActivity add = Robolectric.buildActivity(AddMedicalRecordActivity.class).setup().get();
        RecordJobsTest.takePhoto(add);
        // a token the upload host never issued (its signature part altered)
        settings.edit().putString(AppConfig.UP_TOKEN_KEY, token.replaceFirst(":", ":x")).commit();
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
        add.findViewById(R.id.nt_feedback_tv).performClick();
        waitUntil(add::isFinishing);
        assertEquals(1, postAsUser(user, "MCGetTopicList.ashx", "pagenum", "0").getJSONArray("result")
                .getJSONObject(0).getJSONArray("Pics").size());
    }
}
