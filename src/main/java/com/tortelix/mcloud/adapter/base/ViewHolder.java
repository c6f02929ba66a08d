/*
 * Lets an adapter's getItemView look up a row's children once and reuse them on later binds of the
 * same recycled view.
 */
package com.tortelix.mcloud.adapter.base;

import android.util.SparseArray;
import android.view.View;

/**
 * Caches a row's child views in a SparseArray kept as the row's tag.
 */
public class ViewHolder {

	@SuppressWarnings("unchecked")
	public static <T extends View> T findView(View convertView, int id) {
		SparseArray<View> views = (SparseArray<View>) convertView.getTag();
		// The row's tag must be unset or this cache; any other tag fails the cast above.
		if (views == null) {
			views = new SparseArray<View>();
			convertView.setTag(views);
		}
		View childView = views.get(id);
		if (childView == null) {
			childView = convertView.findViewById(id);
			views.put(id, childView);
		}
		return (T) childView;
	}
}
