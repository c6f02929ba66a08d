/*
 * Shows each string in its list as a centre-cropped bitmap in a reused row. Glide loads it and
 * shows a placeholder while loading. The constructor's context has to be an Activity, because each
 * bind casts it to check whether the activity is finishing.
 */
package com.tortelix.mcloud.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tortelix.mcloud.R;
import com.tortelix.mcloud.adapter.base.BaseListAdapter;
import com.tortelix.mcloud.adapter.base.ViewHolder;

import java.util.List;

@SuppressLint("InflateParams")
public class ScaledImageAdapter extends BaseListAdapter<String> {

	public ScaledImageAdapter(Context context, List<String> list) {
		super(context, list);
	}

	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.l_list_item_scaled_image, null);
		}
		ImageView image = ViewHolder.findView(convertView, R.id.uploadIv);
		if (!((Activity) context).isFinishing()) {
			com.bumptech.glide.Glide.with(context).load(getItems().get(position)).asBitmap().centerCrop().dontAnimate().placeholder(R.drawable.bg_pic_place).into(image);
		}
		// The scale type is set on every bind, whether or not a load was started.
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);

		return convertView;
	}

}
