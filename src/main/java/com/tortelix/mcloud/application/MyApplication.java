/*
 * Process-wide setup: keeps a static reference to the application, starts the toast library and
 * registers the activity counter that reports foreground state.
 */
package com.tortelix.mcloud.application;

import android.app.Application;
import android.content.Context;

import com.hjq.toast.ToastUtils;
import com.tortelix.mcloud.util.AppInitializer;

public class MyApplication extends Application {

	private static MyApplication instance;

	/**
	 * Null until onCreate has run.
	 */
	public static MyApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		ToastUtils.init(this);
		registerActivityLifecycleCallbacks(AppInitializer.getInstance());
	}

	/**
	 * Removes every stored login value, as the logout in SettingActivity does.
	 */
	public void logout() {
		// commit writes synchronously, so the values are gone when logout returns; xml_setting is
		// left as it is.
		getSharedPreferences("xml_userinfo", Context.MODE_PRIVATE).edit().clear().commit();
	}
}
