/*
 * Draws a centred row of page dots for a ViewPager and keeps the filled dot in step with the
 * pager. setViewPager registers a page-change listener that records the selected position and
 * redraws. setCurrentItem moves the pager and the dot together, and onDraw reads the adapter's
 * page count on every draw. setCurrentItem dereferences the pager, so setViewPager must come
 * first.
 */
package com.tortelix.mcloud.view.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * One dot per page of the pager's adapter, centred in a row; the current page's dot is filled.
 */
public class CirclePageIndicator extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius;
	private ViewPager viewPager;
	private int currentItem;

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The radius is 4dp in pixels. For example, at density 2 it is 8px, so the stroke of an
		// empty dot is about 2.7px.
		radius = 4 * getResources().getDisplayMetrics().density;
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(radius / 3);
	}

	public void setViewPager(ViewPager viewPager) {
		this.viewPager = viewPager;
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				currentItem = position;
				invalidate();
			}
		});
		invalidate();
	}

	public void setCurrentItem(int item) {
		viewPager.setCurrentItem(item);
		currentItem = item;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height is two diameters plus vertical padding, and the width is whatever the parent
		// offers.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize((int) (radius * 4) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (viewPager == null || viewPager.getAdapter() == null) {
			return;
		}
		int count = viewPager.getAdapter().getCount();
		float step = radius * 3;
		// This centres the row of centres. For example, 3 pages at radius 8 give a step of 24, so
		// a 200px width puts the first centre at (200 - 48) / 2 = 76.
		float x = (getWidth() - step * (count - 1)) / 2;
		float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < count; i++) {
			paint.setStyle(i == currentItem ? Paint.Style.FILL : Paint.Style.STROKE);
			canvas.drawCircle(x + i * step, y, radius, paint);
		}
	}

}
