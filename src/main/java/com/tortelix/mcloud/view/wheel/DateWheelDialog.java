/*
 * Builds year, month and day wheels from the popup layout and sets their ranges. It keeps the day
 * wheel's maximum equal to the chosen month's length by recomputing it whenever the year or month
 * wheel moves. setDate and the OK button both work through the same pickers, so the listener
 * receives exactly the values the wheels show.
 */
package com.tortelix.mcloud.view.wheel;

import android.app.Activity;
import android.widget.NumberPicker;

import com.tortelix.mcloud.R;
import com.tortelix.mcloud.view.dialog.BasePopupWindow;

import java.util.Calendar;

/**
 * Bottom popup with year, month (1-12) and day wheels, from 1900 to this year; the days follow
 * the month and year. OK hands the date to the listener.
 */
public class DateWheelDialog extends BasePopupWindow {

	public interface OnDateSelectedListener {
		void onDateSelected(int year, int month, int day);
	}

	private final NumberPicker yearPicker;
	private final NumberPicker monthPicker;
	private final NumberPicker dayPicker;

	public DateWheelDialog(Activity activity, OnDateSelectedListener listener) {
		this(activity, Calendar.getInstance().get(Calendar.YEAR), listener);
	}

	protected DateWheelDialog(Activity activity, int maxYear, final OnDateSelectedListener listener) {
		super(activity, R.layout.popup_wheel_date);
		yearPicker = contentView.findViewById(R.id.wheel_year);
		monthPicker = contentView.findViewById(R.id.wheel_month);
		dayPicker = contentView.findViewById(R.id.wheel_day);
		yearPicker.setMinValue(1900);
		yearPicker.setMaxValue(maxYear);
		monthPicker.setMinValue(1);
		monthPicker.setMaxValue(12);
		dayPicker.setMinValue(1);
		yearPicker.setOnValueChangedListener((picker, oldValue, newValue) -> updateDays());
		monthPicker.setOnValueChangedListener((picker, oldValue, newValue) -> updateDays());
		contentView.findViewById(R.id.wheel_ok).setOnClickListener(v -> {
			listener.onDateSelected(yearPicker.getValue(), monthPicker.getValue(), dayPicker.getValue());
			dismiss();
		});
		// This starts the wheels on today's date and also runs updateDays once, so the day wheel
		// has a real maximum before any wheel moves.
		setDate(0, 0, 0);
	}

	// A year of 0 means unset: today is shown.
	public void setDate(int year, int month, int day) {
		if (year == 0) {
			Calendar today = Calendar.getInstance();
			year = today.get(Calendar.YEAR);
			month = today.get(Calendar.MONTH) + 1;
			day = today.get(Calendar.DAY_OF_MONTH);
		}
		yearPicker.setValue(year);
		monthPicker.setValue(month);
		// The day maximum must be updated before the day is set, or a day such as 31 would be held
		// to the previous month's length.
		updateDays();
		dayPicker.setValue(day);
	}

	private void updateDays() {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		// The month wheel is 1-based while Calendar months are 0-based. For example, year 2024
		// with month wheel 2 sets February and gives a maximum of 29.
		calendar.set(yearPicker.getValue(), monthPicker.getValue() - 1, 1);
		dayPicker.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
	}

}
