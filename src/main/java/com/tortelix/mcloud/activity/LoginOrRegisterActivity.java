/*
 * Entry screen offering password login, registration and login through the IWXAPI SDK, all gated
 * by an agreement checkbox. While the box is unchecked, each of the three buttons shakes the
 * agreement row and then shows a tip popup instead of proceeding. Login and registration run as
 * child activities for result, and this screen closes when either returns RESULT_OK. The third
 * path goes through WXEntryActivity's callback, then registers the returned account with the
 * server, stores it and opens MainActivity. The agreement text carries two clickable spans that
 * open WebViewActivity.
 */
package com.tortelix.mcloud.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.tortelix.mcloud.R;
import com.tortelix.mcloud.application.AppConfig;
import com.tortelix.mcloud.bean.UserInfo;
import com.tortelix.mcloud.openudid.OpenUdid;
import com.tortelix.mcloud.util.AppUtils;
import com.tortelix.mcloud.util.EncodeUtils;
import com.tortelix.mcloud.util.HttpUtils;
import com.tortelix.mcloud.util.RequestCallback;
import com.tortelix.mcloud.util.SignUtils;
import com.tortelix.mcloud.wxapi.WXEntryActivity;
import com.gyf.immersionbar.ImmersionBar;
import com.hjq.toast.ToastUtils;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.hjq.xtoast.XToast;

public class LoginOrRegisterActivity extends BaseActivity {

	private LinearLayout agreementLayout;
	private ImageView checkIcon, closeButton;
	private Button loginButton, registerButton;

	private TextView agreementText, wechatLoginView;

	/**
	 * Starts false, so every entry button is blocked until the row is tapped once; each tap flips
	 * it.
	 */
	private boolean agreed;

	/**
	 * Kept so that a new tip is not stacked on one that is still showing.
	 */
	private XToast<?> tipPopup;

	private void initContentViews() {
		agreementLayout = findViewById(R.id.loginLayout);
		checkIcon = findViewById(R.id.checkIcon);
		closeButton = findViewById(R.id.closeButton);
		registerButton = findViewById(R.id.registerButton);
		loginButton = findViewById(R.id.loginButton);
		wechatLoginView = findViewById(R.id.loginByWeChatBtn);
		agreementText = findViewById(R.id.agreementText);

		SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
		spannableStringBuilder.append(getResources().getString(R.string.agreePolicyAndAgreement));

		ClickableSpan policySpan = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Intent intent = new Intent(context, WebViewActivity.class);
				intent.putExtra("intent_url", "http://app.example/rule_ys.html");
				startActivity(intent);
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);

				ds.setUnderlineText(false);
				ds.setFakeBoldText(true);
				ds.setColor(context.getResources().getColor(R.color.textHighlight));
			}
		};

		ClickableSpan agreementSpan = new ClickableSpan() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, WebViewActivity.class);
				intent.putExtra("intent_url", "http://app.example/rule_yh.html");
				startActivity(intent);
			}

			@Override
			public void updateDrawState(TextPaint textPaint) {
				super.updateDrawState(textPaint);
				textPaint.setUnderlineText(false);
				textPaint.setFakeBoldText(true);
				textPaint.setColor(context.getResources().getColor(R.color.textHighlight));
			}

		};

		// Both spans are placed by offset from the end of the resource string, so rewording the
		// text moves the links. For a string of length L, this span covers [L-6, L) and the next
		// covers [L-13, L-7), with a one-character gap between them.
		spannableStringBuilder.setSpan(policySpan, spannableStringBuilder.length() - 6, spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableStringBuilder.setSpan(agreementSpan, spannableStringBuilder.length() - 13, spannableStringBuilder.length() - 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		// LinkMovementMethod is needed for the spans to receive clicks.
		agreementText.setMovementMethod(LinkMovementMethod.getInstance());
		agreementText.setText(spannableStringBuilder);
	}


	private void toggleAgreement(View view) {
		// The flag is the state the buttons check; the icon only mirrors it.
		agreed = !agreed;

		if (agreed) {
			checkIcon.setImageResource(R.drawable.seat_rsquare_checked);
		}else {
			checkIcon.setImageResource(R.drawable.tuning_checkbox_normal);
		}
	}

	private void clickAgreeLayout(View view) {
		// Taps on the agreement text outside the links toggle the checkbox, the same as tapping
		// agreementLayout.
		agreementLayout.performClick();
	}

	/**
	 * **********************************************************
	 * 微信登录
	 */

	private IWXAPI api;
	private ProgressDialog wxProgressDialog = null;


	private void wechatLogin() {

		// Returns with a toast before any callback or mode is set.
		if (!api.isWXAppInstalled()) {
			ToastUtils.show(R.string.pls_firstinstall_wechat);
			return;
		}

		// The callback is stored statically on WXEntryActivity before the request is sent; results
		// reach this screen only through it.
		WXEntryActivity.setLoginCallback(new WXEntryActivity.LoginCallback() {
			@Override
			public void onLoginSuccess(String... params) {

				AppUtils.dismissDialogSafely(wxProgressDialog, LoginOrRegisterActivity.this);

				// params is read by position as uid, nickname and head image URL, so at least
				// three values are expected.
				String wechatUid = params[0];
				String nickname = params[1];
				String headimgurl = params[2];

				registerWithWechat(wechatUid, nickname, headimgurl);

			}

			@Override
			public void onLoginFailed() {

				AppUtils.dismissDialogSafely(wxProgressDialog, LoginOrRegisterActivity.this);
			}

			@Override
			public Context getContext() {
				return context;
			}
		});

		// The mode is set before sendReq so that WXEntryActivity handles the reply as a login.
		WXEntryActivity.mode = WXEntryActivity.MODE_LOGIN;

		api.registerApp(AppConfig.WX_APP_ID);
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "health";
		api.sendReq(req);

		// The progress dialog appears after the request is sent; both callback branches dismiss
		// it.
		wxProgressDialog = AppUtils.showProgressDialog(context, context.getResources().getString(R.string.msgLoading), false);
	}

	private void bindListeners() {
		agreementLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleAgreement(v);
			}
		});

		agreementText.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {
				clickAgreeLayout(v);
			}
		});


		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// All three entry buttons share this gate: with the agreement unchecked, the row
				// shakes and the click does nothing else.
				if (!agreed) {
					shakeLayout();
					return;
				}

				Intent intent = new Intent(context, LoginActivity.class);
				// onActivityResult matches request codes 104 (login) and 103 (registration).
				startActivityForResult(intent, 104);
			}
		});

		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (!agreed) {
					shakeLayout();
					return;
				}

				Intent intent = new Intent(context, RegisterActivity.class);
				startActivityForResult(intent, 103);
			}
		});

		wechatLoginView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (!agreed) {
					shakeLayout();
					return;
				}

				wechatLogin();
			}
		});
	}

	private ProgressDialog progressDialog = null;

	private void registerWithWechat(String openId, String nickname, String headImg){

		Long timestamp = AppUtils.getCurrentTime();

		Map<String, String> params = new HashMap<>();

		String deviceUid = OpenUdid.getOpenUdid();
		params.put("timestamp", timestamp + "");
		params.put("openid", openId);
		// The signature covers user id 0, the timestamp, the openid and this device's OpenUdid.
		// The nickname is encoded, while openid and headimgurl are sent as received.
		params.put("token", SignUtils.signWithUserSecret(0L, timestamp, openId, deviceUid));
		params.put("nickname", EncodeUtils.encode(nickname));
		params.put("headimgurl", headImg);

		HttpUtils.post(context, "XMRegisterWX.ashx", params, new RequestCallback() {

			@Override
			public void onResponse(String response) {
				try {
					AppUtils.dismissDialogSafely(progressDialog, LoginOrRegisterActivity.this);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Parsing matches the password login. -999 survives only when the response is not
				// a JSON object, and a missing code counts as 1. des is shown for success and
				// failure alike.
				int code = -999;
				String des = "";
				try {
					JSONObject jsonObject = new JSONObject(response);
					code = jsonObject.optInt("code", 1);
					des = jsonObject.optString("des");

					if (code > 0) {
						UserInfo userInfo = JSON.parseObject(jsonObject.optString("result"), UserInfo.class);
						AppUtils.saveUserInfo(context, userInfo);

						userId = userInfo.getUserID();

						// Unlike the password login, the stat value comes from the returned user's
						// action id.
						sendUpdateStat(userInfo.getActionId() + "");
						setResult(RESULT_OK);
						Intent intent = new Intent(context, MainActivity.class);
						startActivity(intent);

						finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (!TextUtils.isEmpty(des)) {
					ToastUtils.show(des);
				}

				if (code == -999) {
					ToastUtils.show(R.string.login_failure);
				}

			}
		});
	}

	private void showAgreementTip() {
		// Returning early while a tip is visible stops repeated blocked taps from stacking popups.
		if (tipPopup != null && tipPopup.isShowing()) {
			return;
		}
		// The popup dismisses itself after 2000 ms.
		tipPopup = new XToast<>(this).setAnimStyle(R.style.TipAnimation).setDuration(2000).setContentView(R.layout.popup_shadow_bg);
		// Anchored to agreementLayout with Gravity.TOP and a 7dp offset.
		tipPopup.showAsDropDown(agreementLayout, Gravity.TOP, 0, AppUtils.dpToPx(context, 7.0F));
	}

	private TranslateAnimation shakeAnimation;

	private void shakeLayout() {
		// A non-null field means a shake is still running, so new taps are ignored until
		// onAnimationEnd clears it.
		if (shakeAnimation != null) {
			return;
		}
		// CycleInterpolator(5) makes the row swing up to 10 px either side of its position, five
		// times over 600 ms.
		shakeAnimation = new TranslateAnimation(0, 10, 0, 0);
		shakeAnimation.setInterpolator(new CycleInterpolator(5));
		shakeAnimation.setDuration(600);
		shakeAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Cleared before the tip is shown, so the next blocked tap can shake again.
				shakeAnimation = null;
				showAgreementTip();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		agreementLayout.startAnimation(shakeAnimation);
	}

	@Override
	protected ImmersionBar createImmersionBar() {
		return super.createImmersionBar().statusBarColor(R.color.statusBarColor);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Closes this screen only when the login (104) or registration (103) child reports
		// RESULT_OK. A cancel leaves it open.
		if (resultCode == RESULT_OK && (requestCode == 103 || requestCode == 104)) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_or_register);

		// The API instance is created once per activity instance and is later used by wechatLogin.
		if (api == null) {
			api = WXAPIFactory.createWXAPI(this, AppConfig.WX_APP_ID, false);
		}

		initContentViews();
		bindListeners();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
