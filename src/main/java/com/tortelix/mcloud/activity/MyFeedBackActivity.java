/*
 * Shows the signed-in user's submitted feedback entries in a list and lets the user add a new one.
 * onCreate builds the views and listeners, then loadFeedbacks posts a signed request and hands the
 * parsed entries to the adapter. Coming back from AdviceActivity with RESULT_OK under request code
 * 116 runs loadFeedbacks again, so a new entry shows without reopening the screen.
 */
package com.tortelix.mcloud.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.tortelix.mcloud.R;
import com.tortelix.mcloud.adapter.MsgBoardAdapter;
import com.tortelix.mcloud.bean.MsgBoardInfo;
import com.tortelix.mcloud.util.HttpUtils;
import com.tortelix.mcloud.util.RequestCallback;
import com.tortelix.mcloud.util.SignUtils;
import com.hjq.toast.ToastUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import com.lzy.okgo.request.base.Request;

public class MyFeedBackActivity extends BaseActivity {

	/**
	 * Replaced by each successful reply; the adapter is created while it is still null because the
	 * first load starts only after initContentViews.
	 */
	private List<MsgBoardInfo> feedbacks;

	private ListView listView;
	private MsgBoardAdapter adapter;
	
	
	private void initContentViews() {
		tvTitle.setText(R.string.my_feedback_title);

		ivRight.setImageResource(R.drawable.ic_add_rec_white);
		ivRight.setVisibility(View.VISIBLE);
		ivLeft.setVisibility(View.VISIBLE);

		listView = findViewById(R.id.my_feedback_list);
		adapter = new MsgBoardAdapter(context, feedbacks);
		listView.setAdapter(adapter);
	}
	
	/**
	 * The one now value in milliseconds feeds both the timestamp field and the signed token, so
	 * the two always agree.
	 */
	private void loadFeedbacks() {
		long now = new Date().getTime();
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("userid", "" + userId);
		params.put("timestamp", "" + now);
		params.put("token", SignUtils.signWithUserSecret(userId, now));
		
		HttpUtils.post(context, "MCGetMyAdvice.ashx", params, new RequestCallback() {
			
			@Override
			public void onStart(Request request) {
				super.onStart(request);
			}
			
			@Override
			public void onResponse(String result) {
				// -999 stays when the response could not be parsed
				int code = -999;
				String des = "";
				
				try {
					JSONObject json = new JSONObject(result);
					// A reply without "code" is read as 1, so it counts as success.
					code = json.optInt("code", 1);
					des = json.optString("des");
					if (code > 0) {
						feedbacks = JSON.parseArray(json.optString("result"), MsgBoardInfo.class);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				try {
					// A positive code shows the list and zero clears it. Any other code shows the
					// server's description if there is one, and -999 adds the generic error toast
					// after it.
					if (code > 0) {
						adapter.setData(feedbacks);
					} else {
						if (!TextUtils.isEmpty(des)) {
							ToastUtils.show(des);
						}
						if (code == -999) {
							ToastUtils.show(R.string.error_unknown);
						}
						if (code == 0) {
							adapter.setData(null);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void bindListeners() {
		ivLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back arrow builds a back-key press and sends it through onKeyDown, so it
				// goes through the same handling as the hardware key.
				KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				MyFeedBackActivity.this.onKeyDown(KeyEvent.KEYCODE_BACK, event);
			}
		});
		ivRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, AdviceActivity.class);
				startActivityForResult(intent, 116);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 116 && resultCode == RESULT_OK) {
			loadFeedbacks();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_feedback);
		
		initViews();
		initContentViews();
		bindListeners();
		
		loadFeedbacks();
	}
}
