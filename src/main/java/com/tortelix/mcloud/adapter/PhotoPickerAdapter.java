/*
 * Shows a grid of photo paths loaded by Glide. A photo whose path equals the path of any PicInfo
 * in the selected list is marked with a filled checkbox. The adapter stores the caller's own list
 * object, so changes the caller makes to it show up at the next redraw.
 */
package com.tortelix.mcloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tortelix.mcloud.R;
import com.tortelix.mcloud.adapter.base.BaseListAdapter;
import com.tortelix.mcloud.adapter.base.ViewHolder;
import com.tortelix.mcloud.bean.PicInfo;

import java.util.ArrayList;
import java.util.List;

public class PhotoPickerAdapter extends BaseListAdapter<String> {

	private List<PicInfo> selectedPhotos;

	public PhotoPickerAdapter(Context context, List<String> list, List<PicInfo> selectedPhotos) {
		super(context, list);
		// A null selection becomes an empty list, so isSelected never meets a null list.
		if (selectedPhotos != null) {
			this.selectedPhotos = selectedPhotos;
		} else {
			this.selectedPhotos = new ArrayList<PicInfo>();
		}
	}

	/**
	 * Does a linear scan with String.equals, which costs one pass over the selection for each
	 * bound cell.
	 */
	private boolean isSelected(String photo) {
		for (PicInfo info : selectedPhotos) {
			if (info.getPath().equals(photo)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.l_grid_item_photo, null);
		}
		ImageView photoIv = ViewHolder.findView(convertView, R.id.photoIv);
		ImageView cbIv = ViewHolder.findView(convertView, R.id.cbIv);
		
		String photo = getItems().get(position);
		com.bumptech.glide.Glide.with(context).load(photo).dontAnimate().error(R.drawable.bg_pic_place).into(photoIv);
		if (isSelected(photo)) {
			cbIv.setBackgroundResource(R.drawable.icon_checkbox_full);
			cbIv.setSelected(true);
		} else {
			cbIv.setBackground(null);
			cbIv.setSelected(false);
		}
		
		return convertView;
	}

}
