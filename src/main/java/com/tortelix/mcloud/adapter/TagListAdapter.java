/*
 * Binds each TagInfo to a reused list row whose only content is the tag's text. The text is set on
 * every bind, so a recycled row never keeps an earlier tag.
 */
package com.tortelix.mcloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tortelix.mcloud.R;
import com.tortelix.mcloud.adapter.base.BaseListAdapter;
import com.tortelix.mcloud.adapter.base.ViewHolder;
import com.tortelix.mcloud.bean.TagInfo;

import java.util.List;

public class TagListAdapter extends BaseListAdapter<TagInfo> {

	public TagListAdapter(Context context, List<TagInfo> list) {
		super(context, list);
	}

	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflating with a null parent means the layout root's layout_ attributes are not
			// applied to the row.
			convertView = inflater.inflate(R.layout.l_list_item_tag, null);
		}
		TextView tagTv = ViewHolder.findView(convertView, R.id.tagTv);

		TagInfo tag = getItems().get(position);
		String tagName = tag.getTag();
		tagTv.setText(tagName);

		return convertView;
	}

}
