/*
 * Tests reusable controls outside any app screen: each test builds them on a bare
 * AppCompatActivity whose content is a vertical LinearLayout set up in openScreen. InputDialog is
 * checked for when confirm is enabled, what it answers and how it closes. RoundedCornerImageView
 * is checked for its radius from attributes or its default, and ColumnHorizontalScrollView for its
 * arrows as it scrolls. LinearLayoutForListView is checked for the rows it builds from an adapter.
 * Each test idles the looper so layout and posted work finish before views are measured or read.
 */
package com.tortelix.mcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.tortelix.mcloud.adapter.TagListAdapter;
import com.tortelix.mcloud.bean.TagInfo;
import com.tortelix.mcloud.view.ColumnHorizontalScrollView;
import com.tortelix.mcloud.view.LinearLayoutForListView;
import com.tortelix.mcloud.view.RoundedCornerImageView;
import com.tortelix.mcloud.view.dialog.InputDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCanvas;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The reusable controls no screen uses yet, used as the README shows. */
public class ControlsTest extends AppTest {

    /**
     * Built fresh before every test, with content as its only view.
     */
    private AppCompatActivity screen;
    private LinearLayout content;

    @Before
    public void openScreen() {
        // setup brings the activity to a resumed state before its content is replaced below.
        screen = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        content = new LinearLayout(screen);
        content.setOrientation(LinearLayout.VERTICAL);
        screen.setContentView(content);
    }

    @Test
    public void inputDialogConfirmsNonBlankTextAsTypedAndClosesOnATapAbove() {
        // Collects every confirmed answer; its size shows how many arrived.
        List<String> inputs = new ArrayList<>();
        InputDialog dialog = new InputDialog();
        dialog.setup(screen, "Reply", inputs::add);
        dialog.show(screen.getSupportFragmentManager(), "input");
        idle();
        View root = dialog.getView();
        EditText edit = root.findViewById(R.id.edit_input);
        TextView confirm = root.findViewById(R.id.tv_confirm);
        assertEquals("Reply", edit.getHint().toString());
        // Confirm starts disabled and stays so for blank input; " ab " enables it and is handed on
        // untrimmed.
        assertFalse(confirm.isEnabled());
        edit.setText("   ");
        assertFalse(confirm.isEnabled());
        edit.setText(" ab ");
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        idle();
        assertEquals(Arrays.asList(" ab "), inputs);
        // After confirming, the tag no longer finds the fragment, so the dialog has closed.
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("input"));

        // Shown again, a tap on the dimmed part above the input strip closes it without an answer.
        InputDialog again = new InputDialog();
        again.setup(screen, "Reply", inputs::add);
        again.show(screen.getSupportFragmentManager(), "input");
        idle();
        View strip = again.getView().findViewById(R.id.input_layout);
        // A top above 10 px puts the touch at y = 5 above the strip.
        assertTrue(strip.getTop() > 10);
        long now = SystemClock.uptimeMillis();
        // DOWN and UP at (10, 5) on the dialog's root view.
        again.getView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 5, 0));
        again.getView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 5, 0));
        idle();
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("input"));
        // Still one answer: closing by the tap above added none.
        assertEquals(1, inputs.size());
    }

    private ShadowCanvas.RoundRectPaintHistoryEvent drawnCorner(View view) {
        // A fixed 120 x 80 size; idle lays it out before drawing onto a bitmap of the same size.
        content.addView(view, new LinearLayout.LayoutParams(120, 80));
        idle();
        Canvas canvas = new Canvas(Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        // Exactly one rounded rectangle must be drawn, and its rx is the corner radius.
        assertEquals(1, shadow.getRoundRectPaintHistoryCount());
        return shadow.getLastDrawnRoundRect();
    }

    @Test
    public void roundedCornerImageTakesItsRadiusFromTheLayoutOrFiveDp() {
        // density turns dp into px: 12dp is 12 px at density 1 and 24 px at density 2.
        float density = screen.getResources().getDisplayMetrics().density;
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.rciv_radius, "12dp").build();
        ShadowCanvas.RoundRectPaintHistoryEvent fromLayout = drawnCorner(new RoundedCornerImageView(screen, attrs));
        // Allows 0.5 px for rounding of the dimension parsed from the attribute.
        assertEquals(12 * density, fromLayout.rx, 0.5f);
        // The rectangle spans the whole view.
        assertEquals(120f, fromLayout.rect.width(), 0f);
        assertEquals(80f, fromLayout.rect.height(), 0f);

        ShadowCanvas.RoundRectPaintHistoryEvent fromCode = drawnCorner(new RoundedCornerImageView(screen));
        // With no attributes the radius is 5dp.
        assertEquals(5 * density, fromCode.rx, 0.01f);
    }

    @Test
    public void columnScrollViewScrollsItsRowOfColumnsWithArrowsWhereMoreLie() {
        ColumnHorizontalScrollView columns = new ColumnHorizontalScrollView(screen,
                Robolectric.buildAttributeSet().build());
        LinearLayout row = new LinearLayout(screen);
        // Twelve 100 px columns make a 1200 px row, wider than the strip, so there is room to
        // scroll.
        for (int i = 0; i < 12; i++) {
            TextView column = new TextView(screen);
            column.setText("Column " + i);
            row.addView(column, new LinearLayout.LayoutParams(100, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        columns.addView(row);
        LinearLayout strip = new LinearLayout(screen);
        ImageView left = new ImageView(screen);
        ImageView right = new ImageView(screen);
        // Both arrows start GONE, so VISIBLE below can only come from the scroll view.
        left.setVisibility(View.GONE);
        right.setVisibility(View.GONE);
        strip.addView(left, new LinearLayout.LayoutParams(20, 40));
        // Width 0 with weight 1 gives the scroll view what is left after the two 20 px arrows.
        strip.addView(columns, new LinearLayout.LayoutParams(0, 40, 1));
        strip.addView(right, new LinearLayout.LayoutParams(20, 40));
        content.addView(strip, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40));
        idle();
        // Called after idle, so getWidth is the laid-out width.
        columns.setParam(screen, columns.getWidth(), row, left, right, strip);

        // In the middle, with columns on both sides, both arrows show.
        columns.scrollTo(300, 0);
        assertEquals(300, columns.getScrollX());
        assertEquals(View.VISIBLE, left.getVisibility());
        assertEquals(View.VISIBLE, right.getVisibility());
        columns.scrollTo(0, 0);
        assertEquals(View.GONE, left.getVisibility());
        assertEquals(View.VISIBLE, right.getVisibility());
        columns.fullScroll(View.FOCUS_RIGHT);
        // Scrolled to the end, scrollX is 1200 less the visible width: a 440 px view stops at 760,
        // with only the left arrow showing.
        assertEquals(1200 - columns.getWidth(), columns.getScrollX());
        assertEquals(View.VISIBLE, left.getVisibility());
        assertEquals(View.GONE, right.getVisibility());
    }

    @Test
    public void listLayoutAddsOneRowPerItemWithItsPositionAndTheListenerSetBefore() {
        // Built without attributes, and vertical so its rows stack.
        LinearLayoutForListView rows = new LinearLayoutForListView(screen, Robolectric.buildAttributeSet().build());
        rows.setOrientation(LinearLayout.VERTICAL);
        content.addView(rows);
        List<Integer> clicked = new ArrayList<>();
        // Set before setAdapter so every row built gets it; each row's tag holds its position,
        // which the listener records.
        rows.setOnclickLinstener(v -> clicked.add((Integer) v.getTag()));
        List<TagInfo> tags = new ArrayList<>();
        for (String name : new String[] {"Heart", "Lung", "Skin"}) {
            TagInfo tag = new TagInfo();
            tag.setTag(name);
            tags.add(tag);
        }
        TagListAdapter adapter = new TagListAdapter(screen, tags);
        // Builds one child view per tag from the adapter.
        rows.setAdapter(adapter);
        idle();
        assertEquals(3, rows.getChildCount());
        assertEquals("Lung", text(rows.getChildAt(1), R.id.tagTv));
        rows.getChildAt(2).performClick();
        // The third row reports position 2.
        assertEquals(Arrays.asList(2), clicked);

        // A changed list shows after the rows are built again.
        tags.remove(0);
        // Rebuilds the rows from the adapter's list; with "Heart" removed, "Lung" moves to row 0.
        rows.populateViews();
        assertEquals(2, rows.getChildCount());
        assertEquals("Lung", text(rows.getChildAt(0), R.id.tagTv));
    }
}
