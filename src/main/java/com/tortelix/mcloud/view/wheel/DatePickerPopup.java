/*
 * Reuses the date popup with the year wheel capped at 2100 and adapts this listener type onto the
 * parent's one.
 */
package com.tortelix.mcloud.view.wheel;

import android.app.Activity;

/**
 * The date wheels of DateWheelDialog, years 1900 to 2100, with their own listener type.
 */
public class DatePickerPopup extends DateWheelDialog {

	public interface OnDateSetListener {
		void onDateSet(int y, int m, int d);
	}

	public DatePickerPopup(Activity activity, OnDateSetListener listener) {
		super(activity, 2100, listener::onDateSet);
	}

}
