/*
 * Fills one row per medical record with its summary, hospital, description, visit date with member
 * name, and up to three thumbnails of its pictures. Empty text fields are hidden with GONE. The
 * picture slots are reset on every bind before Glide loads the first three URLs. Tapping a
 * thumbnail opens GestureImagePagerActivity at that thumbnail's index with the record's whole
 * picture array. The context must be an Activity, because it is cast to check isFinishing before
 * each load.
 */
package com.tortelix.mcloud.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortelix.mcloud.R;
import com.tortelix.mcloud.activity.GestureImagePagerActivity;
import com.tortelix.mcloud.adapter.base.BaseListAdapter;
import com.tortelix.mcloud.adapter.base.ViewHolder;
import com.tortelix.mcloud.bean.MedicalRecordInfo;
import com.tortelix.mcloud.util.AppUtils;

import java.util.List;

public class MedicalRecordAdapter extends BaseListAdapter<MedicalRecordInfo> {

	public MedicalRecordAdapter(Context context, List<MedicalRecordInfo> list) {
		super(context, list);
	}

	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.l_list_item_medical_record, null);
		}
		TextView rdTitleTv = ViewHolder.findView(convertView, R.id.rdTitleTv);
		TextView hospitalTv = ViewHolder.findView(convertView, R.id.hospitalTv);
		TextView timeTv = ViewHolder.findView(convertView, R.id.timeTv);
		TextView picDesTv = ViewHolder.findView(convertView, R.id.picDesTv);
		LinearLayout photoLt = ViewHolder.findView(convertView, R.id.photoLt);
		ImageView photo1 = ViewHolder.findView(convertView, R.id.photo1);
		ImageView photo2 = ViewHolder.findView(convertView, R.id.photo2);
		ImageView photo3 = ViewHolder.findView(convertView, R.id.photo3);
		ImageView photoMore = ViewHolder.findView(convertView, R.id.photoMore);

		MedicalRecordInfo medicalRecord = getItems().get(position);
		// 设置就诊时间
		timeTv.setText(medicalRecord.getDate() + " " + medicalRecord.getMemberName());
		// 设置图片描述
		if (!TextUtils.isEmpty(medicalRecord.getPicDes())) {
			picDesTv.setVisibility(View.VISIBLE);
			picDesTv.setText(medicalRecord.getPicDes());
		} else {
			picDesTv.setVisibility(View.GONE);
		}
		// 病例名称
		if (!TextUtils.isEmpty(medicalRecord.getSummary())) {
			rdTitleTv.setVisibility(View.VISIBLE);
			rdTitleTv.setText(medicalRecord.getSummary());
		} else {
			rdTitleTv.setVisibility(View.GONE);
		}
		// 就诊医院
		if (!TextUtils.isEmpty(medicalRecord.getHospital())) {
			hospitalTv.setVisibility(View.VISIBLE);
			hospitalTv.setText(medicalRecord.getHospital());
		} else {
			hospitalTv.setVisibility(View.GONE);
		}
		// 就诊图片
		final String pics[] = medicalRecord.getPics();
		// A reused row may still hold another record's images, so all three slots are cleared and
		// made INVISIBLE first. Unlike GONE, INVISIBLE keeps each empty slot's space in the
		// layout.
		photo1.setImageDrawable(null);
		photo2.setImageDrawable(null);
		photo3.setImageDrawable(null);
		photo1.setVisibility(View.INVISIBLE);
		photo2.setVisibility(View.INVISIBLE);
		photo3.setVisibility(View.INVISIBLE);
		// Only the first three entries get a slot; a record with five pictures fills all three. A
		// null or empty array hides the whole picture row.
		if (pics != null && pics.length > 0) {
			photoLt.setVisibility(View.VISIBLE);
			if (pics.length >= 1) {
				// If the activity is finishing, the load is skipped but the slot is still made
				// visible, so it shows the cleared, empty image.
				if (!((Activity) context).isFinishing()) {
					com.bumptech.glide.Glide.with(context).load(pics[0]).dontAnimate().fitCenter().error(R.drawable.bg_pic_place).into(photo1);
				}
				photo1.setVisibility(View.VISIBLE);
			}
			if (pics.length >= 2) {
				if (!((Activity) context).isFinishing()) {
					com.bumptech.glide.Glide.with(context).load(pics[1]).dontAnimate().fitCenter().error(R.drawable.bg_pic_place).into(photo2);
				}
				photo2.setVisibility(View.VISIBLE);
			}
			if (pics.length >= 3) {
				if (!((Activity) context).isFinishing()) {
					com.bumptech.glide.Glide.with(context).load(pics[2]).dontAnimate().fitCenter().error(R.drawable.bg_pic_place).into(photo3);
				}
				photo3.setVisibility(View.VISIBLE);
			}
		} else {
			photoLt.setVisibility(View.GONE);
		}

		// 点击查看单张图片
		photo1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The start index here is 0; the two listeners below use 1 and 2. Each listener
				// passes the whole array captured in this bind, so with five pictures a tap on the
				// third thumbnail opens the pager at index 2 of all five.
				Intent intent = new Intent();
				intent.setClass(context, GestureImagePagerActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("intent_position", 0);
				// The pager receives the result of AppUtils.stripThumbSuffix applied to the array,
				// not the array itself.
				bundle.putStringArray("intent_images", AppUtils.stripThumbSuffix(pics));
				intent.putExtras(bundle);
				context.startActivity(intent);
			}
		});
		photo2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, GestureImagePagerActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("intent_position", 1);
				bundle.putStringArray("intent_images", AppUtils.stripThumbSuffix(pics));
				intent.putExtras(bundle);
				context.startActivity(intent);
			}
		});
		photo3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, GestureImagePagerActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("intent_position", 2);
				bundle.putStringArray("intent_images", AppUtils.stripThumbSuffix(pics));
				intent.putExtras(bundle);
				context.startActivity(intent);
			}
		});

		return convertView;
	}

}
