/*
 * Posts a signed version request with the stored user id and the current time; on the answer it
 * compares the server's version number with this build's version code and shows a dialog that
 * opens the download link in a viewer. A manual check adds toasts for the up-to-date and refused
 * cases, while an automatic one stays silent. Any parse failure is only logged.
 */
package com.tortelix.mcloud.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.hjq.toast.ToastUtils;
import com.tortelix.mcloud.R;
import com.tortelix.mcloud.application.AppConfig;
import com.tortelix.mcloud.bean.VersionInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Asks the server for the newest version and offers its download when it is newer than this
 * build. A manual check also tells when nothing is newer or the request is refused.
 */
public class UpdateChecker {

	private final boolean manual;
	private final Context context;

	public UpdateChecker(boolean manual, Context context) {
		this.manual = manual;
		this.context = context;
	}

	public void checkUpdate() {
		// 0 when no user id is stored; the request is still sent, with userid 0.
		int userId = context.getSharedPreferences("xml_userinfo", Context.MODE_PRIVATE)
				.getInt(AppConfig.USER_ID, 0);
		Long now = AppUtils.getCurrentTime();
		Map<String, String> params = new HashMap<String, String>();
		params.put("userid", "" + userId);
		params.put("timestamp", "" + now);
		params.put("token", SignUtils.signWithUserSecret(userId, now));

		HttpUtils.post(context, "MCGetVersion.ashx", params, new RequestCallback() {

			@Override
			public void onResponse(String response) {
				try {
					JSONObject object = new JSONObject(response);
					int code = object.optInt("code", 1);
					String des = object.optString("des");
					// code defaults to 1, so an answer without code is read as success.
					if (code > 0) {
						VersionInfo versionInfo = JSON.parseObject(object.optString("result"), VersionInfo.class);
						// Newer only when versionNum is strictly greater, e.g. server 12 against
						// local 12 gives the up-to-date toast on a manual check.
						if (versionInfo != null && versionInfo.getVersionNum() > AppUtils.getVersionCode(context)) {
							showUpdateDialog(versionInfo);
						} else if (manual) {
							ToastUtils.show(R.string.update_latest);
						}
					} else if (manual && !TextUtils.isEmpty(des)) {
						ToastUtils.show(des);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void showUpdateDialog(final VersionInfo versionInfo) {
		AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(context);
		builder.setTitle(versionInfo.getVersionName());
		if (versionInfo.getExpression() != null) {
			// Each expression line becomes one line of the message; with none, the dialog shows
			// only the title and buttons.
			builder.setMessage(TextUtils.join("\n", versionInfo.getExpression()));
		}
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(versionInfo.getDownUrl())));
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
}
