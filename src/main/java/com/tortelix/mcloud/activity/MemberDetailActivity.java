/*
 * Shows one member's details, fetched from the server by the id passed in the launching intent,
 * and offers actions on that member. onCreate reads the id, binds the views, wires the click
 * handlers and then requests the member. The response replaces the shared memberInfo field and
 * fills the views. Every handler reads memberInfo at click time, so before the first successful
 * response they act on the empty MemberInfo the field starts with. Editing is launched for a
 * result with request code 114, and onActivityResult then either finishes this screen or reloads
 * the member.
 */
package com.tortelix.mcloud.activity;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import com.alibaba.fastjson.JSON;
import com.tortelix.mcloud.R;
import com.tortelix.mcloud.bean.MemberInfo;
import com.tortelix.mcloud.util.HttpUtils;
import com.tortelix.mcloud.util.RequestCallback;
import com.tortelix.mcloud.util.SignUtils;
import com.hjq.toast.ToastUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MemberDetailActivity extends BaseActivity
{
	/**
	 * Member id from the launching intent; it is 0 when the extra is absent, and it is sent to the
	 * server as is.
	 */
	private int memberId;
	/**
	 * Starts as an empty object so the handlers and the editor launch have something to read
	 * before the load finishes; it is replaced only by a successful response that holds a member.
	 */
	private MemberInfo memberInfo = new MemberInfo();

	private LinearLayout layoutRow1;
	private LinearLayout layoutRow2;
	private LinearLayout layoutRow3;
	private LinearLayout layoutRow4;
	private LinearLayout layoutRow5;
	private LinearLayout layoutRow6;
	private LinearLayout layoutRow7;
	private ImageView faceImage;
	private TextView nameView;
	private TextView phoneView;
	private TextView wxidView;
	private TextView sexView;
	private TextView ageView;
	private TextView heightView;
	private TextView weightView;
	private TextView addressView;
	private TextView remarkView;
	private TextView smsView;
	private TextView callView;
	private TextView wechatView;
	private Button recordButton;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_membedetail);

		memberId = getIntent().getIntExtra("Intent_memerid", 0);

		// Views are bound before bindListeners, which attaches handlers to them, and before
		// loadMemberInfo, whose callback writes to them.
		initContentViews();
		bindListeners();
		loadMemberInfo();
	}

	private void initContentViews()
	{
		ivLeft.setVisibility(View.VISIBLE);

		// The inherited tvFeedback control is reused as the Modify action that opens the editor.
		tvFeedback.setText(R.string.action_modify);
		tvFeedback.setTextColor(getResources().getColor(R.color.text_color_white));
		tvFeedback.setVisibility(View.VISIBLE);

		faceImage = findViewById(R.id.iv_face);
		layoutRow1 = findViewById(R.id.ll_line1);
		layoutRow2 = findViewById(R.id.ll_line2);
		layoutRow3 = findViewById(R.id.ll_line3);
		layoutRow4 = findViewById(R.id.ll_line4);
		layoutRow5 = findViewById(R.id.ll_line5);
		layoutRow6 = findViewById(R.id.ll_line6);
		layoutRow7 = findViewById(R.id.ll_line7);
		nameView = findViewById(R.id.tv_name);
		phoneView = findViewById(R.id.tv_phone);
		wxidView = findViewById(R.id.tv_wxid);
		sexView = findViewById(R.id.tv_sex);
		ageView = findViewById(R.id.tv_age);
		heightView = findViewById(R.id.tv_height);
        weightView = findViewById(R.id.tv_weight);
		addressView = findViewById(R.id.tv_address);
		remarkView = findViewById(R.id.tv_remark);
		smsView = findViewById(R.id.tv_sms);
		callView = findViewById(R.id.tv_call);
		wechatView = findViewById(R.id.tv_wechat);
		recordButton = findViewById(R.id.btn_record);
	}

	/**
	 * Posts a signed request for memberId. The token is built from userId and the same timestamp
	 * that is sent, so both come from one value.
	 */
	private void loadMemberInfo()
	{
		long timestamp = new Date().getTime();

		Map<String, String> params = new HashMap<String, String>();
		params.put("userid", userId + "");
		params.put("timestamp", timestamp + "");
		params.put("token", SignUtils.signWithUserSecret(userId, timestamp));
		params.put("memberid", memberId + "");

		HttpUtils.post(context, "MCGetMemberInfo.ashx", params, new RequestCallback()
		{
			public void onResponse(String result)
			{
				// -999 survives only if the reply cannot be parsed, and it selects the generic
				// server-failure toast. A parsed reply without "code" counts as success (1).
				int code = -999;
				String des = "";

				try
				{
					JSONObject jsonObject = new JSONObject(result);
					code = jsonObject.optInt("code", 1);
					des = jsonObject.optString("des");
					MemberInfo info = JSON.parseObject(jsonObject.optString("result"), MemberInfo.class);
					// Only a successful reply that holds a member replaces the one shown.
					if (code > 0 && info != null)
						memberInfo = info;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				// On success the views are filled from memberInfo, which still holds the previous
				// member if the result field held none.
				if (code > 0)
				{
					Glide.with(context).load(memberInfo.getFace()).asBitmap().centerCrop().dontAnimate().placeholder(R.drawable.ic_head_loadform).into(faceImage);
					nameView.setText(memberInfo.getMemberName());
					phoneView.setText(memberInfo.getPhoneNumber());
					wxidView.setText(memberInfo.getWXID());
					// A sex value of 2 shows female; any other value shows male.
					if (memberInfo.getSex() == 2)
						sexView.setText(R.string.sex_female);
					else
						sexView.setText(R.string.sex_male);
					// Age, height and weight are written only when positive, with their unit
					// string appended, e.g. age 30 shows as 30 followed by the unit_age text. A
					// zero leaves the view's current text in place.
					if (memberInfo.getAge() > 0)
						ageView.setText(memberInfo.getAge() + getResources().getString(R.string.unit_age));
					if (memberInfo.getHeight() > 0)
						heightView.setText(memberInfo.getHeight() + getResources().getString(R.string.unit_height));
					if (memberInfo.getWeight() > 0)
                        weightView.setText(memberInfo.getWeight() + getResources().getString(R.string.unit_weight));
                    addressView.setText(memberInfo.getAddress());
					remarkView.setText(memberInfo.getRemark());
					// The count is formatted into the record button label; with a count of zero
					// the label keeps its current text.
					if (memberInfo.getCount() > 0)
						recordButton.setText(getResources().getString(R.string.btn_member_record, memberInfo.getCount()));
				}
				else if (code == -999)
				{
					ToastUtils.show(R.string.tip_fail_server);
				}
				else if (!TextUtils.isEmpty(des))
				{
					// Other failures show the server's own description, and nothing is shown when
					// it is empty.
					ToastUtils.show(des);
				}
			}
		});
	}

	/**
	 * Attaches the click handlers. Each one reads memberInfo when clicked, so they follow later
	 * reloads without being rebound.
	 */
	private void bindListeners()
	{
		tvFeedback.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent intent = new Intent(context, AddMemberActivity.class);
				intent.putExtra("intent_type",1);
				intent.putExtra("Intent_memerinfo", memberInfo);
				// Sends the current member to AddMemberActivity with intent_type 1; request code
				// 114 is what onActivityResult checks.
				startActivityForResult(intent, 114);
			}
		});

		ivLeft.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The back icon simulates a back key press, so it goes through the same onKeyDown
				// handling as the hardware key.
				KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				onKeyDown(KeyEvent.KEYCODE_BACK, event);
			}
		});
		recordButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(context, MedicalRecordActivity.class);
				// The record list receives the id and name of the loaded member.
				intent.putExtra("Intent_memerid", memberInfo.getMemberID());
				intent.putExtra("Intent_memername", memberInfo.getMemberName());
				startActivity(intent);
			}
		});
		smsView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Without a number, a toast explains why. Otherwise ACTION_SENDTO with an smsto:
				// URI opens an SMS composer addressed to that number.
				if (TextUtils.isEmpty(memberInfo.getPhoneNumber()))
					ToastUtils.show(R.string.tip_no_phone_number);
				else
				{
					Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + memberInfo.getPhoneNumber()));
					startActivity(intent);
				}
			}
		});
		callView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (TextUtils.isEmpty(memberInfo.getPhoneNumber()))
					ToastUtils.show(R.string.tip_no_phone_number);
				else
				{
					// ACTION_DIAL only fills the dialer with the number; the user still places the
					// call.
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse("tel:" + memberInfo.getPhoneNumber()));
					startActivity(intent);
				}
			}
		});
		faceImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if(!TextUtils.isEmpty(memberInfo.getFace())){
					Intent intentPic = new Intent(context, GestureImagePagerActivity.class);
					Bundle data = new Bundle();
					// The viewer opens at index 0 of a single-image array, with download turned
					// off.
					data.putInt("intent_position", 0);
					// Full-size image: drop the thumbnail suffix
					data.putStringArray("intent_images", new String[]{memberInfo.getFace().replace("_120", "")});
					data.putBoolean("intent_isdownload", false);
					intentPic.putExtras(data);
					startActivity(intentPic);
				}
			}
		});
		wechatView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (TextUtils.isEmpty(memberInfo.getWXID()))
				{
					ToastUtils.show(R.string.tip_no_wxid);
				}
				else
				{
					// If the target component is not installed, launching it throws
					// ActivityNotFoundException, which is caught below to show a not-found toast.
					// Because copying comes after the launch, the clipboard is then left
					// untouched.
					try
					{
						// Open WeChat and put the member's WeChat id on the clipboard
						Intent intent = new Intent(Intent.ACTION_MAIN);
						ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
						intent.addCategory(Intent.CATEGORY_LAUNCHER);
						// NEW_TASK starts the other app in its own task rather than on this
						// activity's stack.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setComponent(cmp);
						startActivity(intent);

						ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						// The id is copied so it can be pasted once the app is open.
						clip.setPrimaryClip(ClipData.newPlainText("Label", memberInfo.getWXID()));
						ToastUtils.show(R.string.tip_wxin_paste);
					}
					catch (ActivityNotFoundException e)
					{
						ToastUtils.show(R.string.tip_wechat_nodefind);
					}
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful return from the editor launched with 114 is handled; cancelled returns
		// change nothing.
		if (resultCode == BaseActivity.RESULT_OK && requestCode == 114)
		{
			int resCode = 0;

			if(data!=null){
				resCode = data.getIntExtra("res_code",0);
			}

			// The editor's result intent is passed on unchanged as this activity's own result, so
			// the caller sees the same res_code.
			setResult(RESULT_OK,data);

			// A res_code of 1 closes this screen. Any other value, including 0 from a missing
			// extra or null data, reloads the member so the edits show.
			if(resCode == 1){

				finish();
			}else{
				loadMemberInfo();
			}
		}
	}
}
