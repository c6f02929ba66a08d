/*
 * Lists purchasable VIP options and highlights at most one of them, the row at selectedPosition,
 * with a red background and white text. setSelectedPosition stores the choice and redraws every
 * row, so the earlier highlight is reset when its row is bound again. The optional badge and
 * summary texts are hidden when empty.
 */
package com.tortelix.mcloud.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortelix.mcloud.R;
import com.tortelix.mcloud.adapter.base.BaseListAdapter;
import com.tortelix.mcloud.adapter.base.ViewHolder;
import com.tortelix.mcloud.bean.VipBuyInfo;

import java.util.List;

public class VipAdapter extends BaseListAdapter<VipBuyInfo> {

	/**
	 * -1 matches no position, so at first no row is highlighted.
	 */
	private int selectedPosition = -1;

	public VipAdapter(Context context, List<VipBuyInfo> list) {
		super(context, list);
	}

	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.l_list_item_buy_vip, null);
		}

		LinearLayout vipLt = ViewHolder.findView(convertView, R.id.vipLt);
		TextView vipVisionTv = ViewHolder.findView(convertView, R.id.vipVisionTv);
		TextView vipSummaryTv = ViewHolder.findView(convertView, R.id.vipSummaryTv);
		TextView vipTitleTv = ViewHolder.findView(convertView, R.id.vipTitleTv);
		TextView vipSaleTv = ViewHolder.findView(convertView, R.id.vipSaleTv);
		TextView vipPriceTv = ViewHolder.findView(convertView, R.id.vipPriceTv);

		VipBuyInfo vipBuy = getItems().get(position);
		if (selectedPosition == position) {
			// 设置选中状态
			vipLt.setBackgroundResource(R.drawable.bg_contain_red_solid);
			vipVisionTv.setTextColor(context.getResources().getColor(R.color.text_white));
			vipTitleTv.setTextColor(context.getResources().getColor(R.color.text_white));
			vipPriceTv.setTextColor(context.getResources().getColor(R.color.text_white));
		} else {
			// 设置非选中状态
			vipLt.setBackgroundResource(R.drawable.bg_contain_white);
			// Unselected rows use colour state lists, so their text colour follows the view's
			// state. The selected row uses fixed white.
			vipVisionTv.setTextColor(context.getResources().getColorStateList(R.color.selector_button_red_white_text));
			vipTitleTv.setTextColor(context.getResources().getColorStateList(R.color.selector_textview_white_red_text));
			vipPriceTv.setTextColor(context.getResources().getColorStateList(R.color.selector_textview_white_red_text));
		}
		vipTitleTv.setText(vipBuy.getVipTitle());
		vipSaleTv.setText(vipBuy.getVipSale());
		vipPriceTv.setText(vipBuy.getVipPrice());
		// 会员标识
		if (!TextUtils.isEmpty(vipBuy.getVipVision())) {
			vipVisionTv.setVisibility(View.VISIBLE);
			vipVisionTv.setText(vipBuy.getVipVision());
		} else {
			vipVisionTv.setVisibility(View.GONE);
		}
		// 描述
		if (!TextUtils.isEmpty(vipBuy.getVipSummary())) {
			vipSummaryTv.setVisibility(View.VISIBLE);
			vipSummaryTv.setText(vipBuy.getVipSummary());
		} else {
			vipSummaryTv.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * 设置选中的商品项
	 * 
	 * @param position
	 */
	public void setSelectedPosition(int position) {
		// For example, selecting 2 and then 0 redraws all rows. Row 2 is bound through the
		// unselected branch again and loses its red background.
		selectedPosition = position;
		notifyDataSetChanged();
	}

}
