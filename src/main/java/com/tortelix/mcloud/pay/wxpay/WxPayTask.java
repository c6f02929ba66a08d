/*
 * Turns a server-made order into a WeChat PayReq: it registers the app id with the WeChat SDK,
 * stops with a toast when WeChat is not installed, fills the request with a fresh nonce and a
 * timestamp in seconds, signs it with the partner key and sends it.
 */
package com.tortelix.mcloud.pay.wxpay;

import android.app.Activity;

import com.hjq.toast.ToastUtils;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tortelix.mcloud.R;
import com.tortelix.mcloud.application.AppConfig;
import com.tortelix.mcloud.util.DigestUtils;

import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Sends a WeChat pay request for an order the server has made (its order number is the prepay
 * id). body, totalFee and the flag describe that order; the request to WeChat needs none of them.
 */
public class WxPayTask {

	public interface WxPayCallback {
		/**
		 * Empty default body, so an implementer overrides only what it needs.
		 */
		default void onPaySuccess() {
		}
	}

	/** Kept for a paid result; nothing in the app receives WeChat pay results yet. */
	private static WxPayCallback payCallback;

	private final Activity activity;
	private final String partnerId;
	private final String key;
	private final String orderNo;

	public WxPayTask(Activity activity, String partnerId, String key, String body, String orderNo, String totalFee,
			boolean flag) {
		this.activity = activity;
		this.partnerId = partnerId;
		this.key = key;
		this.orderNo = orderNo;
	}

	public static void setPayCallback(WxPayCallback callback) {
		payCallback = callback;
	}

	public void pay() {
		IWXAPI api = WXAPIFactory.createWXAPI(activity, AppConfig.WX_APP_ID, false);
		api.registerApp(AppConfig.WX_APP_ID);
		if (!api.isWXAppInstalled()) {
			ToastUtils.show(R.string.pls_firstinstall_wechat);
			return;
		}
		PayReq req = new PayReq();
		req.appId = AppConfig.WX_APP_ID;
		req.partnerId = partnerId;
		req.prepayId = orderNo;
		// 32 hex characters: a random UUID with its four dashes removed.
		req.nonceStr = UUID.randomUUID().toString().replace("-", "");
		// Unix time in whole seconds, e.g. 1700000000123 ms becomes "1700000000".
		req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
		req.packageValue = "Sign=WXPay";

		// Sign: the fields sorted by name as k=v joined by "&", then "&key=" + key, MD5 in
		// upper case.
		Map<String, String> signFields = new TreeMap<String, String>();
		// TreeMap keeps keys in ascending order, so the loop below emits appid, noncestr, package,
		// partnerid, prepayid, timestamp whatever the order of these puts.
		signFields.put("appid", req.appId);
		signFields.put("noncestr", req.nonceStr);
		signFields.put("package", req.packageValue);
		signFields.put("partnerid", req.partnerId);
		signFields.put("prepayid", req.prepayId);
		signFields.put("timestamp", req.timeStamp);
		StringBuilder toSign = new StringBuilder();
		for (Map.Entry<String, String> field : signFields.entrySet()) {
			toSign.append(field.getKey()).append('=').append(field.getValue()).append('&');
		}
		// The trailing & from the loop joins this, giving ...&timestamp=T&key=K.
		toSign.append("key=").append(key);
		req.sign = DigestUtils.md5(toSign.toString()).toUpperCase();

		api.sendReq(req);
	}
}
