/*
 * Shows the user's profile header (avatar, name and VIP state) with entry points to settings,
 * help, sharing, the VIP center and profile editing. onCreate only finds the views and binds
 * listeners, and loadMyInfo runs in onResume, so the profile is fetched again each time the screen
 * comes to the front. Every click handler reads the shared info field, which starts as an empty
 * MyInfo and is replaced by each successful reply. A click before the first reply therefore passes
 * whatever an empty MyInfo holds, and the share popup does not exist until a load succeeds.
 */
package com.tortelix.mcloud.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.tortelix.mcloud.R;
import com.tortelix.mcloud.bean.MyInfo;
import com.tortelix.mcloud.util.AppUtils;
import com.tortelix.mcloud.util.HttpUtils;
import com.tortelix.mcloud.util.RequestCallback;
import com.tortelix.mcloud.util.SignUtils;
import com.tortelix.mcloud.view.dialog.SharePopupWindow;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MyInfoActivity extends BaseActivity {

	private ImageView faceView;
	private ImageView backgroundView;
	
	private TextView nicknameView;
	private TextView vipTagView;
	private TextView vipEndView;
	private TextView buyDesView;
	
	private RelativeLayout vipLayout;
	private RelativeLayout vipEntryLayout;
	private RelativeLayout helpLayout;
	private RelativeLayout shareLayout;
	private RelativeLayout settingsLayout;
	
	/**
	 * Kept non-null, both here and after a null parse in loadMyInfo, so the click handlers call
	 * its getters without checks.
	 */
	private MyInfo info = new MyInfo();
	
	/**
	 * Rebuilt on each successful reply and null before the first one, which the share click
	 * checks.
	 */
	private SharePopupWindow shareDialog;
	
	private void initContentViews() {
		tvTitle.setText(R.string.title_activity_me);
		
		faceView = findViewById(R.id.user_face);
		backgroundView = findViewById(R.id.background);
		
		vipLayout = findViewById(R.id.vip_layout);
		vipEntryLayout = findViewById(R.id.vip_entry);
		shareLayout = findViewById(R.id.share_cloud);
		helpLayout = findViewById(R.id.help_layout);
		settingsLayout = findViewById(R.id.setting_layout);
		
		vipTagView =findViewById(R.id.user_vip_tag);
		nicknameView = findViewById(R.id.user_nickname);
		vipEndView = findViewById(R.id.user_vip_end);
		buyDesView = findViewById(R.id.user_vip_des);
	}
	
	/**
	 * Signs the request with the user id and the current time from AppUtils. The views are filled
	 * only when code is positive or missing, and any exception is only logged, so the views keep
	 * what they showed before.
	 */
	private void loadMyInfo() {
		Long now = AppUtils.getCurrentTime();
		Map<String, String> params = new HashMap<String, String>();
		params.put("userid", "" + userId);
		params.put("timestamp", "" + now);
		params.put("token", SignUtils.signWithUserSecret(userId, now));
		
		HttpUtils.post(context, "MCGetMeCount.ashx", params, new RequestCallback() {
			
			@Override
			public void onResponse(String result) {
				try {
					JSONObject jObject = new JSONObject(result);
					int code = jObject.optInt("code", 1);
					if (code > 0) {
						info = JSON.parseObject(jObject.optString("result"), MyInfo.class);
						// If the result parses to null, a fresh MyInfo takes its place so later
						// getters and click handlers still have an object.
						if (info == null) info = new MyInfo();
						
						com.bumptech.glide.Glide.with(context)
						.load(info.getFace())
						.asBitmap()
						.centerCrop()
						.dontAnimate()
						.placeholder(R.drawable.default_head)
						.into(faceView);
						
						// The nickname comes first and the phone number is the fallback. With
						// neither, the view keeps its previous text.
						if (!TextUtils.isEmpty(info.getNickName())) {
							nicknameView.setText(info.getNickName());
						} else if (!TextUtils.isEmpty(info.getPhoneNumber())){
							nicknameView.setText(info.getPhoneNumber());
						}
						
						shareDialog = new SharePopupWindow(MainActivity.getInstance(), info.getShareTitle(), info.getShareDes(), info.getSharePic(), info.getShareUrl());
						vipEndView.setText(info.getUserVipEnd());
						buyDesView.setText(info.getBuyDes());
						
						// A user with getUserVip 0 or getIsExpired 1 sees the purchase text.
						// Everyone else sees the VIP layout and tag. The two branches set the same
						// three views to opposite visibilities.
						if (info.getUserVip() == 0 || info.getIsExpired() == 1) {
							vipLayout.setVisibility(View.GONE);
							buyDesView.setVisibility(View.VISIBLE);
							vipTagView.setVisibility(View.GONE);
						} else {
							vipLayout.setVisibility(View.VISIBLE);
							buyDesView.setVisibility(View.GONE);
							vipTagView.setVisibility(View.VISIBLE);
						}
						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	private void bindListeners() {
		settingsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, SettingActivity.class);
				intent.putExtra("intent_phonenum", info.getPhoneNumber());
				intent.putExtra("ShareTitle", info.getShareTitle());
				intent.putExtra("ShareSubject", info.getShareDes());
				intent.putExtra("ShareUrl", info.getShareUrl());
				intent.putExtra("ShareTitlePicUrl", info.getSharePic());
				intent.putExtra("intent_url", info.getUrl2());
				startActivity(intent);
			}
		});
		shareLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Before a successful load there is no popup, so the tap does nothing.
				if (shareDialog == null) return;
				shareDialog.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});
		helpLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When offline, an error dialog is shown and nothing opens. An empty help URL also
				// stops here, without a message.
				if (!AppUtils.isNetworkAvailable(context)) {
					AppUtils.showErrorDialog(context);
					return;
				}
				if (TextUtils.isEmpty(info.getUrl2())) return;
				Intent intent = new Intent(context, HelpAndFeedbackActivity.class);
				intent.putExtra("intent_url", info.getUrl2());
				startActivity(intent);
			}
		});
		buyDesView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, VipCenterActivity.class);
				// Sends intent_buy_type 2 when getIsExpired is 1 and 1 otherwise, so
				// VipCenterActivity receives which case applies.
				if (info.getIsExpired() == 1) {
					intent.putExtra("intent_buy_type", 2);
				} else {
					intent.putExtra("intent_buy_type", 1);
				}
				startActivity(intent);
			}
		});
		vipEntryLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, VipCenterActivity.class);
				startActivity(intent);
			}
		});
		faceView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, EditMyInfoActivity.class);
				intent.putExtra("intent_face", info.getFace());
				intent.putExtra("intent_name", info.getNickName());
				startActivity(intent);
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myinfo);
		
		initContentViews();
		bindListeners();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Loading here rather than in onCreate refreshes the profile after returning from any
		// screen opened by these listeners.
		loadMyInfo();
	}
}
