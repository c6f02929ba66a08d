/*
 * Keeps the rows' data for an AdapterView and turns a subclass's row views into full rows: getView
 * asks getItemView for the view and, when a child listener is set, hooks it to the row's child
 * with the stored id. Every change method edits the one list and then calls notifyDataSetChanged,
 * so the attached view rebinds; setItems alone changes the list silently. setData and updateData
 * run the same code, as do addData and appendData.
 */
package com.tortelix.mcloud.adapter.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's list adapters: holds the list, and wires an optional click listener to one
 * child view of every row. A null list is taken as empty. The list given is kept as is, not
 * copied.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

	protected Context context;
	protected LayoutInflater inflater;

	/**
	 * Never null: the constructor and setItems both swap null for a new empty list.
	 */
	private List<T> items;

	/**
	 * Read only while onChildClickListener is non-null; every row must then hold a view with this
	 * id, or findViewById returns null and the setOnClickListener call throws.
	 */
	private int childViewId;
	private OnChildClickListener onChildClickListener;

	public interface OnChildClickListener {
		void onChildClick(View parent, View childView, Integer position, Object item);
	}

	public BaseListAdapter(Context context, List<T> list) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.items = list != null ? list : new ArrayList<T>();
	}

	public abstract View getItemView(int position, View convertView, ViewGroup parent);

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		View itemView = getItemView(position, convertView, parent);
		if (onChildClickListener != null) {
			// A fresh listener is set on every bind, so a recycled row reports its current
			// position rather than the one it first showed.
			itemView.findViewById(childViewId).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View childView) {
					onChildClickListener.onChildClick(parent, childView, position, getItem(position));
				}
			});
		}
		return itemView;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift when items are added or removed.
		return position;
	}

	/**
	 * The backing list itself.
	 */
	public List<T> getItems() {
		return items;
	}

	/**
	 * Replaces the list without notifying.
	 */
	public void setItems(List<T> list) {
		this.items = list != null ? list : new ArrayList<T>();
	}

	public List<T> getData() {
		return items;
	}

	public void setData(List<T> list) {
		setItems(list);
		notifyDataSetChanged();
	}

	public void updateData(List<T> list) {
		setData(list);
	}

	public void addData(List<T> list) {
		if (list != null) {
			items.addAll(list);
		}
		notifyDataSetChanged();
	}

	public void appendData(List<T> list) {
		addData(list);
	}

	public void addItem(int position, T item) {
		items.add(position, item);
		notifyDataSetChanged();
	}

	public void removeItem(int position) {
		items.remove(position);
		notifyDataSetChanged();
	}

	public void updateItem(int position, T item) {
		items.set(position, item);
		notifyDataSetChanged();
	}

	/**
	 * Each row's child with this id calls the listener with the row's position and item.
	 */
	public void setOnChildClickListener(int viewId, OnChildClickListener listener) {
		this.childViewId = viewId;
		this.onChildClickListener = listener;
	}
}
