/*
 * Tracks how many activities are between onStart and onStop through one lifecycle-callback object
 * that MyApplication registers, and isForeground reads that count. The count is touched only from
 * these callbacks, which the framework delivers on the main thread.
 */
package com.tortelix.mcloud.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts started activities, so the app knows whether any of them is in the foreground.
 */
public class AppInitializer implements Application.ActivityLifecycleCallbacks {

	private static final AppInitializer instance = new AppInitializer();

	private int startedCount = 0;

	public static AppInitializer getInstance() {
		return instance;
	}

	/**
	 * Activity.onStop reports here inside super.onStop(), so the last activity to stop already
	 * reads false after its super call.
	 */
	public boolean isForeground() {
		return startedCount > 0;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
		startedCount++;
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
		// Each stop matches an earlier start, so the count returns to zero once every activity has
		// stopped.
		startedCount--;
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
