/*
 * A horizontal scroll strip for a row of column tabs that shows or hides a left and a right arrow
 * image as it scrolls. setParam hands in the views it relies on. Each scroll first calls
 * updateArrows, which decides from this view's measured width and layout position. onScrollChanged
 * then decides again from the scroll offset and the content width, and because every one of its
 * branches sets both arrows, its result is the one that stays whenever all the views from setParam
 * are present.
 */
package com.tortelix.mcloud.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

public class ColumnHorizontalScrollView extends HorizontalScrollView {
	//自定义的HorizontalScrollView，处理顶部标签的滚动，以及左右标签栏的事件提示
	private Activity activity;
	private ImageView leftArrow, rightArrow;

	/**栏目所在的容器view，其左边距参与滑动到底的判断*/
	private View containerView;
	
	/**这是个新创建的view，用于记录整个栏目的长度*/
	private View contentView;
	
	public ColumnHorizontalScrollView(Context context) {
		super(context);
	}

	public ColumnHorizontalScrollView(Context context,
			AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public ColumnHorizontalScrollView(Context context,
			AttributeSet attrs) {
		super(context, attrs);
	}
			
	/**
	 * Width in pixels used as a threshold: content no wider than this hides both arrows, and the
	 * right end counts as reached when the content left after the offset equals it.
	 */
	private int extraWidth = 0;

	/**
	 * Hands in the screen, extraWidth, the content, both arrows and the container. Until it is
	 * called, scrolling leaves the arrows as they are.
	 */
	public void setParam(Activity activity, int extraWidth, View contentView,
			ImageView leftArrow, ImageView rightArrow, View containerView) {
		this.activity = activity;
		this.extraWidth = extraWidth;
		this.contentView = contentView;
		this.leftArrow = leftArrow;
		this.rightArrow = rightArrow;
		this.containerView = containerView;
	}
	
	public void updateArrows() {
		// 如果activity已经被销毁，不做处理
		if (null == activity || activity.isFinishing()) {
			return;
		}
		if (null == contentView) {
			return;
		}
		// measure(0, 0) passes UNSPECIFIED specs, so getMeasuredWidth becomes the full width the
		// view asks for rather than its width on screen.
		measure(0, 0);
		// Content no wider than extraWidth needs neither arrow.
		if(extraWidth >= this.getMeasuredWidth()) {
			leftArrow.setVisibility(View.GONE);
			rightArrow.setVisibility(View.GONE);
			return;
		}
		// getLeft is this view's position inside its parent, not the scroll offset, so this branch
		// follows layout and not scrolling.
		if(this.getLeft() == 0) {
			leftArrow.setVisibility(View.GONE);
			rightArrow.setVisibility(View.VISIBLE);
			return;
		} else if(this.getRight() == this.getMeasuredWidth() - extraWidth){
			leftArrow.setVisibility(View.VISIBLE);
			rightArrow.setVisibility(View.GONE);
		} else {
			leftArrow.setVisibility(View.VISIBLE);
			rightArrow.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Runs before the checks below, which override its result when all the views have been
		// set.
		updateArrows();

		if (null == activity || activity.isFinishing()) {
			return;
		}
		if (null == contentView || null == leftArrow || null == rightArrow
				|| null == containerView) {
			return;
		}

		//如果整个内容的宽度小于等于最后增加的宽度，则隐藏
		if (contentView.getWidth() <= extraWidth) {
			leftArrow.setVisibility(View.GONE);
			rightArrow.setVisibility(View.GONE);
			return;
		}
		//如果向左移动的距离是0，则不显示左边箭头，显示右边箭头
		if (l == 0) {
			leftArrow.setVisibility(View.GONE);
			rightArrow.setVisibility(View.VISIBLE);
			return;
		}
		
		//如果已滑动到最右端，则显示左边箭头，不显示右边箭头
		if (contentView.getWidth() - l + containerView.getLeft() == extraWidth) {
			leftArrow.setVisibility(View.VISIBLE);
			rightArrow.setVisibility(View.GONE);
		} else {
			leftArrow.setVisibility(View.VISIBLE);
			rightArrow.setVisibility(View.VISIBLE);
		}
	}
}
