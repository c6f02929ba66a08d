/*
 * Tracks a downward drag at the top of the list and stretches its own header by half the drag. If
 * the drag is past 60dp on release, it fires onRefresh. Separately, any user scroll that brings
 * the last data row into view fires onLoadMore. The refreshing and loading flags stop each
 * callback from firing again until setRefreshing(false)/stopRefresh or stopLoadMore clears them,
 * so the listener must call those when its work ends.
 */
package com.tortelix.mcloud.view.xlist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * ListView with pull-to-refresh and automatic load-more. It adds one header of its own, so a list
 * position is the adapter index + 1, and a footer. Both hold a ProgressBar shown while busy.
 */
public class XListViewByAutoLoad extends ListView implements AbsListView.OnScrollListener {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private IXListViewListener listener;
	private final LinearLayout header;
	private final ProgressBar headerProgress;
	private final ProgressBar footerProgress;
	private final int refreshThreshold;
	private boolean pullRefreshEnable = true;
	private boolean pullLoadEnable = true;
	private boolean refreshing;
	private boolean loading;
	private int scrollState = SCROLL_STATE_IDLE;
	/**
	 * A value of -1 marks that no gesture is under way; the next event of a gesture becomes the
	 * reference point.
	 */
	private float lastY = -1;
	private float pullDistance;

	public XListViewByAutoLoad(Context context, AttributeSet attrs) {
		super(context, attrs);
		// This is 60dp in pixels, so at density 3 it is 180px.
		refreshThreshold = (int) (60 * getResources().getDisplayMetrics().density);
		header = new LinearLayout(context);
		header.setGravity(Gravity.CENTER);
		headerProgress = new ProgressBar(context);
		headerProgress.setVisibility(View.GONE);
		header.addView(headerProgress);
		// The header is added with no data and as not selectable, so it only shows the progress
		// bar and the pull padding.
		addHeaderView(header, null, false);
		LinearLayout footer = new LinearLayout(context);
		footer.setGravity(Gravity.CENTER);
		footerProgress = new ProgressBar(context);
		footerProgress.setVisibility(View.GONE);
		footer.addView(footerProgress);
		addFooterView(footer, null, false);
		setOnScrollListener(this);
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		pullRefreshEnable = enable;
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoadEnable = enable;
	}

	public void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
		headerProgress.setVisibility(refreshing ? View.VISIBLE : View.GONE);
	}

	public void stopRefresh() {
		setRefreshing(false);
	}

	public void stopLoadMore() {
		loading = false;
		footerProgress.setVisibility(View.GONE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (lastY == -1) {
			lastY = ev.getY();
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - lastY;
			lastY = ev.getY();
			// Pulling down while the header row is the first visible row stretches the header.
			if (pullRefreshEnable && !refreshing && getFirstVisiblePosition() == 0 && (pullDistance > 0 || dy > 0)) {
				// The drag accumulates but never drops below zero, so pushing back up shrinks the
				// header to its rest size. The padding is half the drag, so a 200px pull pads
				// 100px.
				pullDistance = Math.max(0, pullDistance + dy);
				header.setPadding(0, (int) pullDistance / 2, 0, 0);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			lastY = -1;
			// At density 2 the threshold is 120px, so a 150px pull starts a refresh and a 100px
			// pull only snaps back.
			if (pullDistance > refreshThreshold) {
				setRefreshing(true);
				if (listener != null) {
					listener.onRefresh();
				}
			}
			// The pull is reset on every release or cancel so the next gesture starts from zero.
			pullDistance = 0;
			header.setPadding(0, 0, 0, 0);
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
		checkLoadMore();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Only a scroll by the user loads more, not a relayout after new rows arrive.
		if (scrollState != SCROLL_STATE_IDLE) {
			checkLoadMore();
		}
	}

	// The last adapter row sits just above the footer, at getCount() - 2.
	private void checkLoadMore() {
		// With 10 adapter rows, getCount() is 12 (header at 0, rows 1 to 10, footer at 11), so the
		// check passes once position 10, the last row, is visible.
		if (pullLoadEnable && !loading && getLastVisiblePosition() >= getCount() - 2) {
			loading = true;
			footerProgress.setVisibility(View.VISIBLE);
			if (listener != null) {
				listener.onLoadMore();
			}
		}
	}

}
