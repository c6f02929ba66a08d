/*
 * Shows a paged message board and lets the user post messages and, when the server allows it,
 * delete them. onCreate binds the views, sets up the list with pull-to-refresh, wires the handlers
 * and loads page 0. loadMessageList fetches the page in pageNum: onRefresh resets it to 0 and
 * replaces the data, onLoadMore advances it and appends, and a failed later page steps it back.
 * New posts are inserted at the top of the adapter, and deletions remove the entry at
 * selectedPosition after the user confirms.
 */
package com.tortelix.mcloud.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSON;
import com.tortelix.mcloud.R;
import com.tortelix.mcloud.adapter.MsgBoardAdapter;
import com.tortelix.mcloud.bean.MsgBoardInfo;
import com.tortelix.mcloud.openudid.OpenUdid;
import com.tortelix.mcloud.util.AppUtils;
import com.tortelix.mcloud.util.HttpUtils;
import com.tortelix.mcloud.util.RequestCallback;
import com.tortelix.mcloud.util.SignUtils;
import com.tortelix.mcloud.view.dialog.ReplyDialog;
import com.tortelix.mcloud.view.xlist.XListViewByAutoLoad;
import com.hjq.toast.ToastUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import com.lzy.okgo.request.base.Request;

public class MsgBoardActivity extends BaseActivity implements XListViewByAutoLoad.IXListViewListener
{
	/**
	 * Holds the last page parsed from the server. It is null until the first success, and the
	 * adapter is created with it.
	 */
	private List<MsgBoardInfo> msgList;
	private MsgBoardAdapter adapter;
	private XListViewByAutoLoad listView;

	/**
	 * Zero-based page index, sent as pagenum.
	 */
	private int pageNum = 0;
	/**
	 * Set from the list response's ext on the first reply that gives a nonzero value, then kept; a
	 * value of 1 enables long-press delete.
	 */
	private int adminFlag = 0;
	/**
	 * Adapter index of the message chosen for deletion, already shifted past the header.
	 */
	private int selectedPosition;

	private void sendMessage(String content)
	{
		long timestamp = new Date().getTime();

		Map<String, String> params = new HashMap<String, String>();
		params.put("userid", userId + "");
		params.put("timestamp", timestamp + "");
		params.put("token", SignUtils.signWithUserSecret(userId, timestamp));
		params.put("content", content);
		// The client id, device model, manufacturer and an OpenUdid value go with each post to
		// describe the sending device.
		params.put("clientid", "2");
		params.put("clientModel", Build.MODEL);
		params.put("clientBrand", Build.MANUFACTURER);
		params.put("imei", OpenUdid.getOpenUdid());

		HttpUtils.post(context, "MCAddMessage.ashx", params, new RequestCallback()
		{
			@Override
			public void onStart(Request request)
			{
				super.onStart(request);
			}

			@Override
			public void onResponse(String result)
			{
				int code = -999;
				String des = "";

				try
				{
					JSONObject jsonObject = new JSONObject(result);
					code = jsonObject.optInt("code", 1);
					des = jsonObject.optString("des");
					// On success the server returns the stored message. It is put at index 0, so
					// the newest shows first without a reload.
					if (code > 0)
					{
						MsgBoardInfo item = JSON.parseObject(jsonObject.optString("result"), MsgBoardInfo.class);
						adapter.addItem(0, item);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				// On failure the server's description, if any, is shown, and a reply that could
				// not be parsed adds the generic server toast.
				if (code <= 0)
				{
					if (!TextUtils.isEmpty(des))
						ToastUtils.show(des);
					if (code == -999)
						ToastUtils.show(R.string.tip_fail_server);
				}
			}
		});
	}
	
	private void deleteMessage()
	{
		long timestamp = new Date().getTime();

		Map<String, String> params = new HashMap<String, String>();
		params.put("userid", userId + "");
		params.put("timestamp", timestamp + "");
		params.put("token", SignUtils.signWithUserSecret(userId, timestamp));
		// The record id is read from the adapter data, because selectedPosition is an adapter
		// index, not a list view position.
		params.put("recid", adapter.getData().get(selectedPosition).getRecID() + "");
		
		HttpUtils.post(context, "MCDelMsgAdmin.ashx", params, new RequestCallback()
		{
			@Override
			public void onResponse(String result)
			{
				int code = -999;
				String des = "";

				try
				{
					JSONObject jsonObject = new JSONObject(result);
					code = jsonObject.optInt("code", 1);
					des = jsonObject.optString("des");
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				// The entry leaves the list only after the server confirms the deletion.
				if (code > 0)
					adapter.removeItem(selectedPosition);
				// Unlike sendMessage, this shows the description on success too.
				if (!TextUtils.isEmpty(des))
					ToastUtils.show(des);
				if (code == -999)
					ToastUtils.show(R.string.tip_fail_server);
			}
		});
	}

	private void initListView()
	{
		tvTitle.setText(R.string.home_135);

		ivRight.setImageResource(R.drawable.ic_msg_add);
		ivRight.setVisibility(View.VISIBLE);

		ivLeft.setVisibility(View.VISIBLE);

		listView = findViewById(R.id.lv_board_main);
		listView.setXListViewListener(this);
		// Load-more stays off until a page loads successfully.
		listView.setPullLoadEnable(false);

		// msgList is still null here; data arrives later through setData or addData.
		adapter = new MsgBoardAdapter(context, msgList);
		listView.setAdapter(adapter);
	}

	private void loadMessageList()
	{
		long timestamp = new Date().getTime();

		Map<String, String> params = new HashMap<String, String>();
		params.put("userid", userId + "");
		params.put("timestamp", timestamp + "");
		params.put("token", SignUtils.signWithUserSecret(userId, timestamp));
		params.put("pagenum", pageNum + "");

		HttpUtils.post(context, "MCGetMessageList.ashx", params, new RequestCallback()
		{
			@Override
			public void onStart(Request request)
			{
				super.onStart(request);
			}

			@Override
			public void onResponse(String result)
			{
				int code = -999;
				String des = "";

				try
				{
					JSONObject jsonObject = new JSONObject(result);
					code = jsonObject.optInt("code", 1);
					des = jsonObject.optString("des");
					// "ext" tells whether the user may delete messages
					if (adminFlag == 0)
						adminFlag = jsonObject.optInt("ext");
					if (code > 0)
						msgList = JSON.parseArray(jsonObject.optString("result"), MsgBoardInfo.class);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				try
				{
					if (code > 0)
					{
						// Page 0 replaces the data and ends a refresh; later pages append and end
						// a load-more.
						if (pageNum == 0)
						{
							adapter.setData(msgList);
							listView.stopRefresh();
						}
						else
						{
							adapter.addData(msgList);
							listView.stopLoadMore();
						}
						listView.setPullLoadEnable(true);
					}
					else
					{
						if (!TextUtils.isEmpty(des))
							ToastUtils.show(des);
						if (code == -999)
							ToastUtils.show(R.string.tip_fail_server);
						listView.setPullLoadEnable(false);
						// A failed later page is rolled back: a failed load of page 2 sets pageNum
						// to 1, so the next load-more asks for page 2 again. A failed page 0 with
						// code 0 clears the list, while other failure codes keep it.
						if (pageNum > 0)
						{
							pageNum--;
						}
						else if (code == 0)
						{
							adapter.setData(null);
						}
						// Both spinners are stopped, since the failure may come from either kind
						// of load.
						listView.stopRefresh();
						listView.stopLoadMore();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	private void bindListeners()
	{
		ivLeft.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				onKeyDown(KeyEvent.KEYCODE_BACK, event);
			}
		});
		ivRight.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				ReplyDialog replyDialog = new ReplyDialog();
				// The dialog starts with empty text, and sendMessage runs with whatever the user
				// enters.
				replyDialog.setup(context, "", new ReplyDialog.ReplyListener()
				{
					public void onReply(String content)
					{
						sendMessage(content);
					}
				});
				replyDialog.show(getSupportFragmentManager(), "reply");
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Position 0 is the list header
				if (adminFlag == 1 && position > 0)
				{
					// The header at position 0 shifts items by one, e.g. list position 3 is
					// adapter index 2.
					selectedPosition = position - 1;
					showDeleteConfirm();
				}
				// Returning true consumes the long press even when nothing is done.
				return true;
			}
		});
	}
	
	private void showDeleteConfirm()
	{
		AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(context);
		builder.setMessage(R.string.tip_msg_delete).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				// Deletion runs only after the user confirms in the dialog.
				deleteMessage();
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_board_main);

		// initViews runs before initListView, which sets the title and the icons.
		initViews();
		initListView();
		bindListeners();
		loadMessageList();
	}

	@Override
	public void onRefresh()
	{
		// Load-more is disabled during a refresh and turned back on by a successful reply.
		listView.setPullLoadEnable(false);
		pageNum = 0;
		loadMessageList();
	}

	@Override
	public void onLoadMore()
	{
		// pageNum advances before the request, and loadMessageList steps it back if the page
		// fails.
		pageNum++;
		loadMessageList();
	}
}
