/*
 * Binds message board entries to rows showing the content, the post time and an optional reply.
 * The reply's text colour comes from the entry when it has one. All reply fields are set on each
 * bind, because rows are reused.
 */
package com.tortelix.mcloud.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tortelix.mcloud.R;
import com.tortelix.mcloud.adapter.base.BaseListAdapter;
import com.tortelix.mcloud.adapter.base.ViewHolder;
import com.tortelix.mcloud.bean.MsgBoardInfo;
import com.tortelix.mcloud.util.AppUtils;

import java.util.List;

public class MsgBoardAdapter extends BaseListAdapter<MsgBoardInfo> {

	public MsgBoardAdapter(Context context, List<MsgBoardInfo> list) {
		super(context, list);
	}

	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.l_list_item_msg_board, null);
		}
		TextView contentTv = ViewHolder.findView(convertView, R.id.contentTv);
		TextView replyCommentTv = ViewHolder.findView(convertView, R.id.replyCommentTv);
		TextView postTimeTv = ViewHolder.findView(convertView, R.id.postTimeTv);
		TextView deleteTv = ViewHolder.findView(convertView, R.id.deleteTv);

		MsgBoardInfo msgBoard = getItems().get(position);
		contentTv.setText(msgBoard.getContent());
		postTimeTv.setText(msgBoard.getPostTime());
		// Without a colour of its own the reply takes the layout's default, so a reused row does
		// not keep the previous message's reply colour.
		if (!TextUtils.isEmpty(msgBoard.getReplyColor())) {
			replyCommentTv.setTextColor(AppUtils.parseColor(msgBoard.getReplyColor()));
		} else {
			replyCommentTv.setTextColor(context.getResources().getColor(R.color.text_secondary));
		}
		if (!TextUtils.isEmpty(msgBoard.getReplyContent())) {
			replyCommentTv.setText(msgBoard.getReplyContent());
			replyCommentTv.setVisibility(View.VISIBLE);
		} else {
			// Clearing the text as well as hiding the view keeps a reused row from carrying over
			// an earlier reply.
			replyCommentTv.setText("");
			replyCommentTv.setVisibility(View.GONE);
		}

		return convertView;
	}

}
