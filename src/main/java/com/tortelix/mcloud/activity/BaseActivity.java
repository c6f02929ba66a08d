/*
 * Base screen for the app's activities: onCreate stores the context and reads the saved user id,
 * and every setContentView(int) call then binds the shared title-bar views and applies the
 * immersive bar setup. On resume it sends one signed usage report per foreground session, using a
 * static flag in AppConfig that onStop clears once the app leaves the foreground. checkUserStat
 * lets subclasses gate an action on the server's account state: an expired account gets a single
 * upgrade dialog, and any other successful answer runs the caller's callback.
 */
package com.tortelix.mcloud.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.tortelix.mcloud.R;
import com.tortelix.mcloud.application.AppConfig;
import com.tortelix.mcloud.bean.UpdateStateInfo;
import com.tortelix.mcloud.openudid.OpenUdid;
import com.tortelix.mcloud.util.AppInitializer;
import com.tortelix.mcloud.util.AppUtils;
import com.tortelix.mcloud.util.HttpUtils;
import com.tortelix.mcloud.util.RequestCallback;
import com.tortelix.mcloud.util.SignUtils;
import com.gyf.immersionbar.ImmersionBar;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class BaseActivity extends AppCompatActivity {

	/**
	 * Title-bar views filled by initViews from fixed ids; any id the current layout lacks leaves
	 * its field null.
	 */
	protected ImageView ivLeft, ivMiddle, ivRight, ivTopRight;
	protected TextView tvTitle, tvSubtitle;
	protected TextView tvRight, tvFeedback, tvAction, tvSecondary;
	/**
	 * Set to this in onCreate and used by the dialog, request and preference code below.
	 */
	protected Context context;
	/**
	 * Read from the user preferences in onCreate, 0 when no id is saved; onResume sends its report
	 * only when this is positive.
	 */
	protected int userId;

	private ImmersionBar immersionBar;
	/**
	 * Non-null only while the expiry dialog is up; it blocks a second dialog, and both buttons
	 * reset it to null.
	 */
	private AlertDialog expiredDialog;
	protected SharedPreferences userInfoPrefs;
	protected SharedPreferences settingPrefs;

	/**
	 * Last result parsed from the usage-report response, which is also persisted through
	 * AppUtils.saveUploadState.
	 */
	private UpdateStateInfo updateStateInfo;

	private RelativeLayout rootLayout;

	/**
	 * Builds a non-cancelable dialog from dialog_expired that shows the server's title, message
	 * and button text.
	 */
	private void showExpiredDialog(final String titleDes,final String expiredDes,final String buttonDes){
		// A second expired answer while the dialog is still open returns here, so dialogs never
		// stack.
		if (expiredDialog != null) {
			return;
		}

		AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(context);
		View layout = LayoutInflater.from(context).inflate(R.layout.dialog_expired, null);
		builder.setView(layout);
		builder.setCancelable(false);

		expiredDialog = builder.create();
		// A transparent window background lets the layout's own background be the visible frame.
		expiredDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		TextView dialogTitle = layout.findViewById(R.id.dialog_title);
		TextView dialogMsg = layout.findViewById(R.id.dialog_msg);
		TextView upgradeButton = layout.findViewById(R.id.upgrade);
		ImageView dialogClose = layout.findViewById(R.id.dialog_close);

		LinearLayout linearLayout = layout.findViewById(R.id.dialog_layout);
		// The params object is changed in place before show(), so the first layout uses it; on a
		// 1920x1080 screen the box is 1920*2/3 = 1280 high and 1080*3/4 = 810 wide.
		ViewGroup.LayoutParams listSearch2 = linearLayout.getLayoutParams();
		listSearch2.height = (AppUtils.getScreenHeight(context) * 2) / 3;
		listSearch2.width = (AppUtils.getScreenWidth(context) * 3) / 4;

		dialogTitle.setText(titleDes);
		dialogMsg.setText(expiredDes);
		upgradeButton.setText(buttonDes);

		upgradeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the field lets a later checkUserStat show the dialog again.
				expiredDialog.dismiss();
				expiredDialog = null;

				Intent intent = new Intent(context, VipCenterActivity.class);
				intent.putExtra("intent_buy_type", 2);
				startActivity(intent);
			}
		});
		dialogClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				expiredDialog.dismiss();
				expiredDialog = null;
			}
		});
		expiredDialog.show();
	}

	/**
	 * Hook for subclasses: returning false makes initViews skip immersion setup entirely.
	 */
	protected boolean shouldInitImmersion() {
		return true;
	}

	protected boolean shouldFitSystemWindows() {
		return true;
	}

	/**
	 * 初始化沉浸式
	 */
	protected ImmersionBar createImmersionBar() {
		// Subclasses override this to add flags on top of these defaults.
		return ImmersionBar.with(this)
				.fitsSystemWindows(shouldFitSystemWindows())
				.statusBarDarkFont(true)
				.navigationBarColor(R.color.color_70fefefe)
				.navigationBarDarkIcon(false);
	}

	/**
	 * Created lazily and cached, so an overridden createImmersionBar is built only once per
	 * activity.
	 */
	public ImmersionBar getImmersionBar() {
		if (immersionBar == null) {
			immersionBar = createImmersionBar();
		}
		return immersionBar;
	}

	/**
	 * Posts a usage report with version, action id and device make, model and OS release to
	 * MCUserUpdateStat.ashx.
	 */
	protected void sendUpdateStat(final String actionId){
		long tsLong = System.currentTimeMillis();

		Map<String, String> params = new HashMap<String, String>();

		String versionName = "" + AppUtils.getVersionName(context);

		params.put("userid", "" + userId);
		params.put("timestamp", "" + tsLong);
		String openUuid = OpenUdid.getOpenUdid();
		params.put("versionid", versionName);
		// The token is signed over the same timestamp sent in the request, with the device id, "2"
		// and the version name as extra input.
		params.put("token", SignUtils.signWithUserSecret(userId, tsLong, openUuid + "2" + versionName));
		params.put("actionid", "" + actionId);

		params.put("clientbrand", Build.MANUFACTURER);
		params.put("clientmodel", Build.MODEL);
		params.put("os", Build.VERSION.RELEASE);

		HttpUtils.post(context, "MCUserUpdateStat.ashx", params,new RequestCallback() {
			
			@Override
			public void onResponse(String response) {
				try {
					JSONObject object = new JSONObject(response);
					object.optInt("code", 1);
					// Bad or missing JSON lands in the catch below and is only logged, so the
					// report never affects the UI.
					updateStateInfo = JSON.parseObject(object.optString("result"), UpdateStateInfo.class);
					AppUtils.saveUploadState(context, updateStateInfo);
				} catch (Exception e) {
					try {
						e.printStackTrace();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}
			
		});
	}

	/**
	 * 检查用户 = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = =
	 ***/
	public interface UserStatCallback {
		/**
		 * Called only when the server answers with a positive code and IsExpired is not 1.
		 */
		void onProceed();
	}

	/**
	 * Posts a signed request to MCGetUserStat.ashx and either shows the expiry dialog or lets the
	 * caller proceed.
	 */
	protected void checkUserStat(final UserStatCallback callback){
		long tsLong = System.currentTimeMillis();
		Map<String, String> params = new HashMap<>();
		params.put("userid", "" + userId);
		params.put("timestamp", "" + tsLong);
		params.put("token", SignUtils.signWithUserSecret(userId, tsLong));
		HttpUtils.post(context, "MCGetUserStat.ashx", params,new RequestCallback() {
			
			@Override
			public void onResponse(String response) {
				// -999 survives only if the response is not JSON; then code > 0 fails and neither
				// the dialog nor the callback runs.
				int code = -999;
				String titleDes = "";
				String expiredDes = "";
				String buttonDes = "";
				int isExpiredInt = 0;
				try {
					JSONObject object = new JSONObject(response);
					// A missing code counts as 1. If the code parses but "result" is absent, the
					// null access is caught with IsExpired still 0, so the callback still runs.
					code = object.optInt("code", 1);
					JSONObject objectResult = object.optJSONObject("result");
					isExpiredInt = objectResult.optInt("IsExpired");
					buttonDes = objectResult.optString("ButtonDes");
					titleDes = objectResult.optString("TitleDes");
					expiredDes = objectResult.optString("ExpiredDes");
				}catch (Exception e){
					try {
						e.printStackTrace();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
				try {
					if (code > 0) {
						if(isExpiredInt == 1){
							showExpiredDialog(titleDes, expiredDes, buttonDes);
						}else{
							if (callback != null) {
								callback.onProceed();
							}
						}
					}
				} catch (Exception e) {
					try {
						e.printStackTrace();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}
			
		});
	}
	
	/**
	 * The back key ends here; subclasses can override it to change what leaving the screen does.
	 */
	public void exitActivity() {
		finish();
	}

	/**
	 * Runs from setContentView, so the layout is already inflated when the lookups happen.
	 */
	protected void initViews() {
		rootLayout = findViewById(R.id.root_layout);
		ivLeft = findViewById(R.id.nt_left_iv);
		ivMiddle = findViewById(R.id.nt_mid_iv);
		ivRight = findViewById(R.id.nt_right_iv);
		ivTopRight = findViewById(R.id.nt_top_right_iv);

		tvTitle = findViewById(R.id.nt_title_tv);
		tvSubtitle = findViewById(R.id.nt_subtitle_tv);
		tvRight = findViewById(R.id.nt_text_tv);
		tvFeedback = findViewById(R.id.nt_feedback_tv);
		tvAction = findViewById(R.id.nt_action_tv);
		tvSecondary = findViewById(R.id.nt_secondary_tv);

		// Immersion starts after the views are bound so that root_layout, when present, can be
		// treated as the title bar.
		if (shouldInitImmersion()) {
			getImmersionBar().init();
			if (rootLayout != null) {
				ImmersionBar.setTitleBar(this, rootLayout);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This assignment comes before the preference reads and before any subclass calls
		// setContentView.
		context = this;

		// On API 28 and later the window may draw into the short-edge display cutout.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			WindowManager.LayoutParams lp = this.getWindow().getAttributes();
			lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			this.getWindow().setAttributes(lp);
		}

		settingPrefs = context.getSharedPreferences("xml_setting", Activity.MODE_PRIVATE);
		userInfoPrefs = getSharedPreferences("xml_userinfo", Activity.MODE_PRIVATE);
		userId = userInfoPrefs.getInt(AppConfig.USER_ID, 0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only the first press exits; held-key repeats pass through to the default handling.
            if(event.getRepeatCount() == 0) {
                exitActivity();
                return true;
            }
		}
		return super.onKeyDown(keyCode, event);
	}

	// UmengAnalytics
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	// UmengAnalytics
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// The static flag is set before the request, so other activities resuming in the same
		// session do not send again.
		if (userId > 0) {
			if (!AppConfig.usageReportSent) {
				AppConfig.usageReportSent = true;
				sendUpdateStat("0");
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The app has left the foreground, so the next resume of any activity reports again.
		if (!AppInitializer.getInstance().isForeground()) {
			AppConfig.usageReportSent = false;
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		// Every layout set by resource id goes through initViews, so subclasses get the title-bar
		// fields right after this call.
		super.setContentView(layoutResID);
		initViews();
	}

}
