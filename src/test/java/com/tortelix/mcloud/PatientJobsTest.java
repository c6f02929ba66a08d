package com.tortelix.mcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tortelix.mcloud.activity.PatientListActivity;
import com.tortelix.mcloud.bean.UserInfo;
import com.tortelix.mcloud.view.MyLetterView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** Patient jobs J15-J17, from their start screens against the stub server. */
public class PatientJobsTest extends AppTest {

    /** Adds a patient at the server as MCAddMember gets it from the app. */
    private void addMember(UserInfo user, String name, String... more) {
        String[] fields = new String[4 + more.length];
        fields[0] = "membername";
        fields[1] = name;
        fields[2] = "sex";
        fields[3] = "1";
        System.arraycopy(more, 0, fields, 4, more.length);
        postAsUser(user, "MCAddMember.ashx", fields);
    }

    /** The rows the list shows below its search header: "letter|name" where a letter header shows, else "name". */
    private static List<String> rows(ListView list) {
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
        addMember(user, "Bob");
        addMember(user, "张三");
        addMember(user, "alice");
        addMember(user, "Carl");
        addMember(user, "Anna");
        for (char c = 'D'; c <= 'Z'; c++) {
            addMember(user, c + "ora");
        }

        PatientListActivity screen = Robolectric.buildActivity(PatientListActivity.class,
                new Intent(app, PatientListActivity.class)).setup().get();
        ListView list = screen.findViewById(R.id.patient_list);
        waitUntil(() -> list.getAdapter().getCount() == 28 + list.getHeaderViewsCount());
        List<String> shown = rows(list);
        assertEquals("A|alice", shown.get(0));
        assertEquals("Anna", shown.get(1));
        assertEquals("B|Bob", shown.get(2));
        assertEquals("C|Carl", shown.get(3));
        assertEquals("#|张三", shown.get(27));

        // The letter index lands the touched letter's first row at the top, below the header row.
        MyLetterView letters = screen.findViewById(R.id.letterview);
        float y = letters.getHeight() * (19.5f / 27);
        long now = SystemClock.uptimeMillis();
        letters.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("T", ((TextView) screen.findViewById(R.id.hint)).getText().toString());
        assertEquals(20 + list.getHeaderViewsCount(), list.getFirstVisiblePosition());

        // Search: by name in any case, or by letter.
        EditText search = screen.findViewById(R.id.search_input_et);
        search.setText("ALI");
        waitUntil(() -> rows(list).size() == 1);
        assertEquals("A|alice", rows(list).get(0));
        search.setText("#");
        waitUntil(() -> rows(list).size() == 1);
        assertEquals("#|张三", rows(list).get(0));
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
}
