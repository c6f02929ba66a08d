/*
 * Fills one NumberPicker with the given strings by index, from 0 to length - 1, and hides the
 * title when it is empty. On OK it passes the string at the picked index to the listener and
 * closes.
 */
package com.tortelix.mcloud.view.wheel;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.tortelix.mcloud.R;
import com.tortelix.mcloud.view.dialog.BasePopupWindow;

import java.util.Arrays;

/**
 * Bottom popup with one wheel of strings; OK hands the chosen string to the listener.
 */
public class StringWheelDialog extends BasePopupWindow {

	public interface OnStringSelectedListener {
		void onStringSelected(String result);
	}

	private final String[] items;
	private final NumberPicker picker;

	public StringWheelDialog(Activity activity, final String[] items, String title, final OnStringSelectedListener listener) {
		super(activity, R.layout.popup_wheel_string);
		this.items = items;
		picker = contentView.findViewById(R.id.wheel_picker);
		picker.setMinValue(0);
		// An empty array would give a maximum of -1, so items needs at least one string.
		picker.setMaxValue(items.length - 1);
		picker.setDisplayedValues(items);
		TextView titleView = contentView.findViewById(R.id.wheel_title);
		titleView.setText(title);
		titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
		contentView.findViewById(R.id.wheel_ok).setOnClickListener(v -> {
			listener.onStringSelected(items[picker.getValue()]);
			dismiss();
		});
	}

	// Selects the item equal to value, else the one at defaultIndex.
	public void setSelected(String value, int defaultIndex) {
		// Matching uses equals on each entry. For example, with items {"a", "b"}, setSelected("c",
		// 0) finds nothing and selects "a".
		int index = Arrays.asList(items).indexOf(value);
		picker.setValue(index >= 0 ? index : defaultIndex);
	}

}
