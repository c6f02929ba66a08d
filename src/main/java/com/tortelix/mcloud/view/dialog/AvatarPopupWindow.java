/*
 * Bottom popup with camera, album and cancel rows, built on the dimming base popup. Every row
 * reports its clicks to the one listener the caller supplies. A finger lifted on the backdrop
 * above the panel with id bottom is turned into a click on the cancel row.
 */
package com.tortelix.mcloud.view.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.tortelix.mcloud.R;

@SuppressLint({"InflateParams", "ClickableViewAccessibility"})
public class AvatarPopupWindow extends BasePopupWindow {

	private LinearLayout cameraLayout;
	private LinearLayout albumLayout;
	private LinearLayout cancelLayout;

	public AvatarPopupWindow(Context context, final View.OnClickListener clickListener) {
		// The context must be an Activity; any other context throws ClassCastException on this
		// cast.
		super((Activity) context, R.layout.popup_photo);
		cameraLayout = contentView.findViewById(R.id.camera_linear);
		albumLayout = contentView.findViewById(R.id.album_linear);
		cancelLayout = contentView.findViewById(R.id.cancel_linear);
		cancelLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		albumLayout.setOnClickListener(clickListener);
		cameraLayout.setOnClickListener(clickListener);
		// A view keeps one click listener, so from here on cancel taps, including the synthetic
		// ones below, reach clickListener.
		cancelLayout.setOnClickListener(clickListener);
		contentView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int top = contentView.findViewById(R.id.bottom).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < top) {
						cancelLayout.performClick();
					}
				}
				// Returning true for ACTION_DOWN too keeps the gesture coming so ACTION_UP
				// arrives; for example, with the panel top at 400, a release at y 120 cancels and
				// one at 500 does nothing.
				return true;
			}
		});
	}

}
