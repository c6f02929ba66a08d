/*
 * Encodes request parameter values for HttpUtils.
 */
package com.tortelix.mcloud.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class EncodeUtils {

	/**
	 * URL-encodes as UTF-8. Null gives "", which HttpUtils leaves out of the request.
	 */
	public static String encode(String text) {
		if (text == null) {
			return "";
		}
		try {
			// Form encoding: a space becomes + and é becomes %C3%A9.
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
