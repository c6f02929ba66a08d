/*
 * Checks the patient list screen and the patient forms against a test server through the base
 * class's helpers. Each test logs in with its own phone number, seeds patients on the server,
 * opens a screen with Robolectric and drives its views. Screens load asynchronously, so checks
 * poll with waitUntil or waitForToast instead of asserting at once. Results from child screens are
 * fed back with receiveResult, so in the list tests the add and detail screens never actually run.
 * Only the result codes and extras they hand back matter.
 */
package com.tortelix.mcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.tortelix.mcloud.activity.AddMemberActivity;
import com.tortelix.mcloud.activity.MemberDetailActivity;
import com.tortelix.mcloud.activity.PatientListActivity;
import com.tortelix.mcloud.bean.MemberInfo;
import com.tortelix.mcloud.bean.UserInfo;
import com.tortelix.mcloud.view.MyLetterView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/** The rules the patient jobs rest on: list filter, sort, letter index, error answers, required name. */
public class PatientRulesTest extends AppTest {

    private PatientListActivity openList() {
        // setup() takes the activity through create, start and resume before it is returned, so
        // its views are laid out when the test reads them.
        return Robolectric.buildActivity(PatientListActivity.class, new Intent(app, PatientListActivity.class))
                .setup().get();
    }

    /**
     * Setting the text alone is what the tests count on to filter the list; no search button is
     * pressed.
     */
    private static void search(PatientListActivity screen, String text) {
        ((EditText) screen.findViewById(R.id.search_input_et)).setText(text);
    }

    /** The search covers the list as reloaded after an add, and a deleted row stays gone. */
    @Test
    public void searchFollowsReloadAndDelete() {
        UserInfo user = loginAs("13800000021", "secret21");
        server.markPaid(user.getUserID(), 30);
        addMember(user, "Ann");
        addMember(user, "Bob");
        PatientListActivity screen = openList();
        ListView list = screen.findViewById(R.id.patient_list);
        // Each step waits, because rows arrive only after the server answers. Rows are compared as
        // section letter, bar, name, so a search of "b" must leave only Bob.
        waitUntil(() -> patientRows(list).size() == 2);
        search(screen, "b");
        waitUntil(() -> patientRows(list).equals(Arrays.asList("B|Bob")));
        search(screen, "");
        waitUntil(() -> patientRows(list).size() == 2);

        // An add comes back: the list reloads, and the search finds the new patient.
        addMember(user, "Cid");
        // Cid is put on the server before the add screen is even opened. That way, only the reload
        // triggered by the faked RESULT_OK can bring the new patient into the list.
        screen.findViewById(R.id.nt_right_iv).performClick();
        Intent add = waitForStarted(screen, AddMemberActivity.class);
        shadowOf(screen).receiveResult(add, Activity.RESULT_OK, null);
        waitUntil(() -> patientRows(list).size() == 3);
        search(screen, "c");
        waitUntil(() -> patientRows(list).equals(Arrays.asList("C|Cid")));

        // A delete comes back from the detail of a found row: clearing the search does not bring it back.
        search(screen, "b");
        waitUntil(() -> patientRows(list).equals(Arrays.asList("B|Bob")));
        // Position 1, not 0: the list has a header above its rows, so the only filtered row, Bob,
        // sits at 1.
        list.performItemClick(null, 1, 0);
        Intent detail = waitForStarted(screen, MemberDetailActivity.class);
        // A res_code of 1 in the detail's result is what the list treats as a delete. The row goes
        // at once, with no reload to wait for. Clearing the search afterwards must not bring it
        // back from the unfiltered list.
        shadowOf(screen).receiveResult(detail, Activity.RESULT_OK, new Intent().putExtra("res_code", 1));
        assertTrue(patientRows(list).isEmpty());
        screen.findViewById(R.id.search_clear_btn).performClick();
        waitUntil(() -> patientRows(list).equals(Arrays.asList("A|Ann", "C|Cid")));
    }

    /** The order is a consistent one (two "#" are equal), letters first, "#" last. */
    @Test
    public void spyOrderKeepsTheComparatorContract() {
        loginAs("13800000022", "secret22");
        // SpyComparator is an inner class of the list screen, so a live screen is needed to build
        // it.
        Comparator<MemberInfo> order = openList().new SpyComparator();
        List<MemberInfo> members = new ArrayList<>();
        for (String spy : new String[]{"#", "B", "#", "A", "#"}) {
            MemberInfo member = new MemberInfo();
            member.setSpy(spy);
            members.add(member);
        }
        // All 25 ordered pairs are checked, including each member with itself and the three "#"
        // with one another. The sign of compare(a, b) must be the negation of compare(b, a), which
        // forces two "#" to compare as 0.
        for (MemberInfo a : members) {
            for (MemberInfo b : members) {
                assertEquals(Integer.signum(order.compare(a, b)), -Integer.signum(order.compare(b, a)));
            }
        }
        members.sort(order);
        StringBuilder spies = new StringBuilder();
        for (MemberInfo member : members) {
            spies.append(member.getSpy());
        }
        // Letters sort ascending and every "#" sorts after them, so B, #, #, A, # comes out as
        // AB###.
        assertEquals("AB###", spies.toString());
    }

    /** The letter index: "#" lands on the first "#" row below the search header; a letter without rows leaves the list. */
    @Test
    public void letterIndexLandsOnHashAndSkipsMissingLetters() {
        UserInfo user = loginAs("13800000023", "secret23");
        // Adds 20 lettered rows, A to U without Q, then 10 names that fall under "#", 30 in all. Q
        // is skipped so its letter has no rows.
        for (char c = 'A'; c <= 'U'; c++) {
            if (c != 'Q') {
                addMember(user, c + "ee");
            }
        }
        for (String name : new String[]{"张一", "张二", "张三", "张四", "张五", "张六", "张七", "张八", "张九", "张十"}) {
            addMember(user, name);
        }
        PatientListActivity screen = openList();
        ListView list = screen.findViewById(R.id.patient_list);
        waitUntil(() -> patientRows(list).size() == 30);
        MyLetterView letters = screen.findViewById(R.id.letterview);
        // Index 26 is the slot after A to Z. The "#" rows follow the 20 letter rows, so the first
        // is at data position 20, moved down by the header count. Touching Q, index 16, finds no
        // row, and the list stays at 20.
        touchLetter(letters, 26);
        assertEquals(20 + list.getHeaderViewsCount(), list.getFirstVisiblePosition());
        touchLetter(letters, 'Q' - 'A');
        assertEquals(20 + list.getHeaderViewsCount(), list.getFirstVisiblePosition());
    }

    /** The server's refusals reach the user in its words; an answer the app cannot read gives the screen's own message. */
    @Test
    public void serverRefusalsAndUnreadableAnswersAreShown() {
        loginAs("13800000024", "secret24");
        MemberDetailActivity detail = Robolectric.buildActivity(MemberDetailActivity.class,
                new Intent(app, MemberDetailActivity.class).putExtra("Intent_memerid", 99)).setup().get();
        // Patient 99 is not on the server, so the detail's load fails with the server's own text.
        waitForToast("No such patient");
        // The screen's actions still work on the empty patient.
        detail.findViewById(R.id.tv_call).performClick();
        // With no patient loaded there is no phone number, so the call action answers with a tip
        // instead of dialling.
        assertEquals(app.getString(R.string.tip_no_phone_number), ShadowToast.getTextOfLatestToast());

        // Editing or deleting a patient that is gone: the form stays open.
        MemberInfo gone = new MemberInfo();
        gone.setMemberID(99);
        gone.setMemberName("Gone");
        AddMemberActivity form = Robolectric.buildActivity(AddMemberActivity.class, new Intent(app, AddMemberActivity.class)
                .putExtra("intent_type", 1).putExtra("Intent_memerinfo", gone)).setup().get();
        // The toast is reset before each action so waitForToast cannot match the identical toast
        // left by the step before.
        ShadowToast.reset();
        form.findViewById(R.id.nt_right_iv).performClick();
        waitForToast("No such patient");
        // A refused save keeps the form open, so the user can retry or leave.
        assertFalse(form.isFinishing());
        ShadowToast.reset();
        form.findViewById(R.id.btn_delete).performClick();
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        waitForToast("No such patient");
        assertFalse(form.isFinishing());

        // A server address that answers with no JSON (here: a page that does not exist).
        setServer(server.baseUrl() + "gone/");
        openList();
        waitForToast(app.getString(R.string.error_unknown));
        ShadowToast.reset();
        form.findViewById(R.id.nt_right_iv).performClick();
        waitForToast(app.getString(R.string.service_error));
        assertFalse(form.isFinishing());
    }

    /** The name is required: save stays off while it is empty, in the add and the edit form alike. */
    @Test
    public void saveNeedsAName() {
        loginAs("13800000025", "secret25");
        AddMemberActivity add = Robolectric.buildActivity(AddMemberActivity.class,
                new Intent(app, AddMemberActivity.class)).setup().get();
        EditText name = add.findViewById(R.id.et_name);
        // The add form opens with an empty name, so save starts disabled and then follows the text
        // as it changes.
        assertFalse(add.findViewById(R.id.nt_right_iv).isEnabled());
        name.setText("Eve");
        assertTrue(add.findViewById(R.id.nt_right_iv).isEnabled());
        name.setText("");
        assertFalse(add.findViewById(R.id.nt_right_iv).isEnabled());

        MemberInfo member = new MemberInfo();
        member.setMemberID(1);
        member.setMemberName("Eve");
        AddMemberActivity edit = Robolectric.buildActivity(AddMemberActivity.class, new Intent(app, AddMemberActivity.class)
                .putExtra("intent_type", 1).putExtra("Intent_memerinfo", member)).setup().get();
        // The edit form is filled from the passed MemberInfo, so save starts enabled. Clearing the
        // name turns it off just as in the add form.
        assertTrue(edit.findViewById(R.id.nt_right_iv).isEnabled());
        ((EditText) edit.findViewById(R.id.et_name)).setText("");
        assertFalse(edit.findViewById(R.id.nt_right_iv).isEnabled());
    }
}
