/*
 * Shared setup for full-width bottom popups: inflates a layout as the content and makes the window
 * focusable, with a transparent background and an animation style. showAtLocation and dismiss work
 * as a pair that sets the host activity's window alpha to 0.6 and back to 1. Other PopupWindow
 * show methods are not overridden and leave the activity undimmed.
 */
package com.tortelix.mcloud.view.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.tortelix.mcloud.R;

public class BasePopupWindow extends PopupWindow {

	protected Activity activity;
	protected View contentView;

	@SuppressLint("InflateParams")
	public BasePopupWindow(Activity activity, int layoutResId) {
		super(activity);
		this.activity = activity;
		// Inflated with no parent, so root layout params in the XML are not applied; width and
		// height are set below instead.
		this.contentView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutResId, null);
		this.setContentView(contentView);
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable lets the popup take key events such as the back key.
		this.setFocusable(true);
		this.setAnimationStyle(R.style.PopupAnimation);
		this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}


	@Override
	public void dismiss() {
		// Resets alpha to 1 even if the popup was shown without showAtLocation, and does so before
		// the window goes away.
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		lp.alpha = 1f;
		activity.getWindow().setAttributes(lp);
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		super.dismiss();
	}

	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		// Dimming is applied only after super has shown the window, so a show that throws leaves
		// the activity unchanged.
		super.showAtLocation(parent, gravity, x, y);
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		lp.alpha = 0.6f;
		activity.getWindow().setAttributes(lp);
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}

}
