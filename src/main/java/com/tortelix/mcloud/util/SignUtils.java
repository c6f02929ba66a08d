/*
 * Builds signatures and nonces by joining values into one string and passing it to
 * DigestUtils.digest, and offers two helpers that shorten a string by cutting ten characters.
 * Every signing method starts from the shared saltPrefix field, so the digest depends on the exact
 * order of the appends, and the code that checks a signature must join the same pieces in the same
 * way. signWithUserSecret also reads the user secret from the xml_userinfo preferences through
 * MyApplication.getInstance(), so the application instance must exist before it is called.
 */
package com.tortelix.mcloud.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.tortelix.mcloud.application.MyApplication;
import com.tortelix.mcloud.application.AppConfig;

import java.security.SecureRandom;

/**
 * <p>Title:签名算法 </p>
 */

public class SignUtils {
	private static String saltPrefix = "SIGN_SALT_PLACEHOLDER";
	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * Only the name after the last '/' is shortened: when it has 20 or more characters, its
	 * characters at offsets 10 to 19 are removed. Example: "dir/abcdefghij0123456789.txt" becomes
	 * "dir/abcdefghij.txt", because the slash is at index 3 and the indices from 14 up to 24 are
	 * deleted. A null path throws NullPointerException.
	 */
	public static String shortenFileName(String path){
		// 没有"/"时原样返回
		if (path.lastIndexOf("/") < 0) {
			return path;
		}
		StringBuffer modifyFileName = new StringBuffer(path);
		String fileName = modifyFileName.toString().substring(modifyFileName.lastIndexOf("/") + 1);
		if (fileName.length() >= 20) {
			modifyFileName.replace(modifyFileName.lastIndexOf("/") + 1+10, modifyFileName.lastIndexOf("/") + 1+20, "");
		}
		return modifyFileName.toString();
	}
	
	/**
	 * 盘符id + 当前时间戳 + 6位随机数字，再取摘要
	 * 
	 * @param diskFlag
	 * @return
	 */
	public static String createNonce(int diskFlag) {
		StringBuffer sb = new StringBuffer();
		// The empty string forces text joining, so the flag and the timestamp are concatenated
		// rather than added; flag 3 and millis 1234 give "31234".
		sb.append(diskFlag + "" + System.currentTimeMillis());
		for (int i = 0; i < 6; i++) {
			// nextInt(9) returns 0 to 8, so each appended digit is 1 to 9 and a zero never
			// appears.
			sb.append((1 + RANDOM.nextInt(10 - 1)) + "");
		}
		return DigestUtils.digest(sb.toString());
	}
	
	/**
	 * saltPrefix + timeStamp + salt + others
	 * @param salt
	 * @param timeStamp
	 * @param others
	 * @return
	 */
	public static String signWithPrefix(String salt, Long timeStamp, String... others) {
		StringBuffer stringBuffer = new StringBuffer();
		// Java string concatenation turns a null timeStamp or salt into the text "null" instead of
		// failing.
		stringBuffer.append(saltPrefix + timeStamp + salt);
		for (String other : others) {
			stringBuffer.append(other);
		}
		return DigestUtils.digest(stringBuffer.toString());
	}
	
	/**
	 * saltPrefix + timeStamp + deviceid + usersecret + others（deviceid大于0时）
	 * 
	 * @param deviceid
	 * @param timeStamp
	 * @param others
	 * @return
	 */
	public static String signWithUserSecret(long deviceid, Long timeStamp, String... others) {
		// The secret is read from preferences on every call and is not kept in a field.
		SharedPreferences sp_userinfo = MyApplication.getInstance().getApplicationContext()
				.getSharedPreferences("xml_userinfo", Context.MODE_PRIVATE);
		String keysignInfo = sp_userinfo.getString("key_usersecret", "");
		StringBuffer stringBuffer = new StringBuffer();
		// For a deviceid of 0 or below, neither the device id nor the stored secret enters the
		// digest; only the prefix, the timestamp and the extra values do.
		if (deviceid > 0) {
			stringBuffer.append(saltPrefix + timeStamp + deviceid + keysignInfo);
		}else {
			stringBuffer.append(saltPrefix + timeStamp);
		}
		for (String other : others) {
			stringBuffer.append(other);
		}
		return DigestUtils.digest(stringBuffer.toString());
	}

	/**
	 * saltPrefix + others
	 * @param others
	 * @return
	 */
	public static String signParams(String... others) {
		// With no arguments, the digest covers the prefix alone.
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(saltPrefix);
		for (String other : others) {
			stringBuffer.append(other);
		}
		return DigestUtils.digest(stringBuffer.toString());
	}
	/**
	 * 读取设置中保存的值，长度不少于20时去掉第10到20位
	 * 
	 * @param context
	 * @return
	 */
	public static String getShortenedSetting(Context context) {
		// Example: a stored value of 25 characters keeps characters 0 to 9 and 20 to 24, which
		// leaves 15. Shorter values come back unchanged, and the default is returned when the key
		// is absent.
		SharedPreferences spf = context.getSharedPreferences("xml_setting", Context.MODE_PRIVATE);
		String setting = spf.getString(AppConfig.UP_TOKEN_KEY, "");
		if (setting.length() >= 20) {
			setting = setting.substring(0, 10) + setting.substring(20);
		} 
		return setting;

	}
}
