/*
 * Lists members grouped by the first letter of their spy value. A letter header appears on the
 * first row of each group, and a full-width divider appears under each group's last row. The
 * adapter also filters by search text matched against name plus spy. It keeps the unfiltered list
 * in allMembers so searches and removals work from the full set, and setData clears that copy.
 */
package com.tortelix.mcloud.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortelix.mcloud.R;
import com.tortelix.mcloud.adapter.base.BaseListAdapter;
import com.tortelix.mcloud.adapter.base.ViewHolder;
import com.tortelix.mcloud.bean.MemberInfo;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("InflateParams")
public class MemberAdapter extends BaseListAdapter<MemberInfo> implements Filterable {

	private MemberFilter filter;
	private final Object lock = new Object();
	private ArrayList<MemberInfo> allMembers;

	public MemberAdapter(Context context, List<MemberInfo> list) {
		super(context, list);
	}

	@Override
	public View getItemView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.l_list_item_member, null);
		}
		TextView memberNameTv = ViewHolder.findView(convertView, R.id.memberNameTv);
		TextView spyTv = ViewHolder.findView(convertView, R.id.spyTv);
		LinearLayout spyLt = ViewHolder.findView(convertView, R.id.spyLt);
		ImageView itemLine = ViewHolder.findView(convertView, R.id.item_line);
		ImageView itemShortLine = ViewHolder.findView(convertView, R.id.item_short_line);

		final MemberInfo member = getItems().get(position);
		memberNameTv.setText(member.getMemberName());
		// Only the first row whose spy starts with a given letter gets the header. With spy values
		// "A", "Ab", "B", rows 0 and 2 show headers and row 1 does not.
		if (position == getPositionForLetter(member.getSpy().charAt(0))) {
			spyLt.setVisibility(View.VISIBLE);
			spyTv.setText(member.getSpy());
		} else {
			spyLt.setVisibility(View.GONE);
		}

		// The short-circuit keeps get(position + 1) from running on the last row. A row gets the
		// full line when it is the last row or when the next row starts a new letter group;
		// otherwise it gets the short inset line.
		if ((position == getCount() - 1) || ((position + 1) == getPositionForLetter(getItems().get(position + 1).getSpy().charAt(0)))) {
			itemLine.setVisibility(View.VISIBLE);
			itemShortLine.setVisibility(View.GONE);
		} else {
			itemLine.setVisibility(View.GONE);
			itemShortLine.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	@Override
	public void setData(List<MemberInfo> data) {
		allMembers = null;
		super.setData(data);
	}

	@Override
	public void removeItem(int position) {
		// While a filter result is shown, the items and allMembers are different lists, so the
		// member is also removed from the full list. Otherwise it would reappear when the search
		// is cleared.
		if (allMembers != null && allMembers != getItems()) {
			allMembers.remove(getItems().get(position));
		}
		super.removeItem(position);
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new MemberFilter();
		}
		return filter;
	}

	/** 过滤器 */
	private class MemberFilter extends Filter {

		@SuppressLint("DefaultLocale")
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			// The unfiltered list is captured on the first filter pass and kept until setData
			// replaces the list, even though later passes replace the adapter's items.
			if (allMembers == null) {
				synchronized (lock) {
					// The cast requires the list handed to the adapter to be an ArrayList.
					allMembers = (ArrayList<MemberInfo>) getItems();
				}
			}
			if (constraint != null && constraint.length() != 0) {
				// Matching is a lower-cased substring test on the name followed by the spy, so a
				// member whose spy is "zs" matches the search "ZS".
				String searchText = constraint.toString().toLowerCase();
				final int count = allMembers.size();
				final ArrayList<MemberInfo> newValues = new ArrayList<MemberInfo>(count);
				for (int i = 0; i < count; i++) {
					final MemberInfo value = allMembers.get(i);
					final String valueText = value.getMemberName().toLowerCase() + value.getSpy().toLowerCase();
					if (valueText.contains(searchText)) {
						newValues.add(value);
					}
				}
				results.values = newValues;
				results.count = newValues.size();
			} else {
				synchronized (lock) {
					results.values = allMembers;
					results.count = allMembers.size();
				}
			}
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			setItems((List<MemberInfo>) results.values);
			// An empty result invalidates the list instead of only refreshing it.
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}

	}

	@SuppressLint("DefaultLocale")
	public int getPositionForLetter(int letter) {
		for (int i = 0; i < getCount(); i++) {
			if (getItems().get(i).getSpy().toUpperCase().charAt(0) == letter) {
				return i;
			}
		}
		return -1;
	}

}
