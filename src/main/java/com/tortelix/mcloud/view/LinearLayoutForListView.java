/*
 * A LinearLayout that stands in for a ListView. setAdapter stores a BaseAdapter and rebuilds the
 * children straight away, with one adapter view per row; each row gets the stored click and
 * long-click listeners and its position as an Integer tag. Set the listeners before setAdapter or
 * populateViews, because they are copied onto the rows only while the rows are being built.
 */
package com.tortelix.mcloud.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

public class LinearLayoutForListView extends LinearLayout {
	//用LinearLayout模拟ListView，按适配器逐项添加子View
	private BaseAdapter adapter;
	private OnLongClickListener onLongClickListener = null;
	private OnClickListener onClickListener = null;

	public LinearLayoutForListView(Context context) {
		super(context);
	}

	public LinearLayoutForListView(Context context,
			AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Views are never reused: old children are removed first, and getView always gets a null
	 * convertView and a null parent. With no adapter set, this throws NullPointerException.
	 */
	public void populateViews() {
	
		removeAllViews();
		int count = this.adapter.getCount();
		for (int j = 0;; j++) {
			if (j >= count)
				return;
			 //取得对应行的View，设置监听和位置tag后添加
			View v = this.adapter.getView(j, null, null);
			v.setOnClickListener(this.onClickListener);
			v.setOnLongClickListener(this.onLongClickListener);
			// The Integer position tag lets one shared listener learn which row was touched by
			// reading getTag.
			v.setTag(Integer.valueOf(j));
			addView(v, j);
		}
	}

	public BaseAdapter getAdapter() {
		return this.adapter;
	}

	public OnLongClickListener getOnLongClickListener() {
		return this.onLongClickListener;
	}

	public OnClickListener getOnClickListener() {
		return this.onClickListener;
	}

	//自定义的setAdpater
	public void setAdapter(BaseAdapter adapter) {
		this.adapter = adapter;
		populateViews();
	}


	/**
	 * This overrides View's own method without calling super, so the listener goes to the rows and
	 * not to this layout.
	 */
	@Override
	public void setOnLongClickListener(OnLongClickListener onLongClickListener)
	{
		this.onLongClickListener = onLongClickListener;
	}

	public void setOnclickLinstener(OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}
}
