/*
 * Gives the app a per-install device id: init reads it from xml_setting or creates and stores one,
 * then caches it in a static field that getOpenUdid returns.
 */
package com.tortelix.mcloud.openudid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The device id sent with every request: a random UUID made on the first init and kept in
 * xml_setting.
 */
public class OpenUdid {

	private static final String OPEN_UDID_KEY = "key_openudid";

	private static String openUdid;

	public static void init(Context context) {
		SharedPreferences settingPrefs = context.getSharedPreferences("xml_setting", Context.MODE_PRIVATE);
		String storedId = settingPrefs.getString(OPEN_UDID_KEY, null);
		if (storedId == null) {
			storedId = UUID.randomUUID().toString();
			// commit writes at once, so a later init, even in a new process, reads the same id.
			settingPrefs.edit().putString(OPEN_UDID_KEY, storedId).commit();
		}
		openUdid = storedId;
	}

	/**
	 * Null before init.
	 */
	public static String getOpenUdid() {
		return openUdid;
	}
}
