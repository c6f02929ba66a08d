/*
 * Builds an Alipay order string from the fields given at construction and hands it to the Alipay
 * SDK's PayTask on a new thread; on a paid answer it posts the callback to the activity's main
 * thread. A callback set after pay2 still runs if it is set before the answer arrives.
 */
package com.tortelix.mcloud.pay;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

/**
 * Hands an order to Alipay and reports a paid result. The order string is sent unsigned, so the
 * private key is not used.
 */
public class AlipayPayHelper {

	public interface PayCallback {
		void onPaySuccess();
	}

	private final Activity activity;
	private final String partner;
	private final String seller;
	private final String subject;
	private final String orderNo;
	private final String price;

	private PayCallback payCallback;

	public AlipayPayHelper(Activity activity, String privateKey, String partner, String seller, String subject,
			String orderNo, String price) {
		this.activity = activity;
		this.partner = partner;
		this.seller = seller;
		this.subject = subject;
		this.orderNo = orderNo;
		this.price = price;
	}

	public void setPayCallback(PayCallback payCallback) {
		this.payCallback = payCallback;
	}

	/**
	 * Pays on a worker thread. The callback, read when the answer comes, runs on the main thread
	 * only when Alipay answers "9000" (paid).
	 */
	public void pay2() {
		// Each value goes in double quotes exactly as given, and the key="value" pairs are joined
		// with &.
		final String order = "partner=\"" + partner + "\""
				+ "&seller_id=\"" + seller + "\""
				+ "&out_trade_no=\"" + orderNo + "\""
				+ "&subject=\"" + subject + "\""
				+ "&total_fee=\"" + price + "\"";
		new Thread(new Runnable() {
			@Override
			public void run() {
				// payV2 waits until the user finishes in Alipay, which is why it runs off the main
				// thread; any status other than 9000 ends here without a call.
				Map<String, String> result = new PayTask(activity).payV2(order, true);
				if ("9000".equals(result.get("resultStatus"))) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (payCallback != null) {
								payCallback.onPaySuccess();
							}
						}
					});
				}
			}
		}).start();
	}
}
