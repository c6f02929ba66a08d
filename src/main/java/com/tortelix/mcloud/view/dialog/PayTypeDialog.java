/*
 * Bottom popup with two option rows and a cancel row, built on the dimming base popup. All rows
 * report clicks to a single caller listener, and btntype decides whether the second row is shown.
 * A release on the backdrop above the panel with id bottom is turned into a click on the cancel
 * row.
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
public class PayTypeDialog extends BasePopupWindow {

    private LinearLayout firstLayout;
    private LinearLayout secondLayout;
    private LinearLayout cancelLayout;

    // The context has to be an Activity, because it is cast for the base class.
    public PayTypeDialog(Context context, int btntype, final View.OnClickListener clickListener) {
        super((Activity) context, R.layout.popup_pay_type);
        firstLayout = contentView.findViewById(R.id.first_linear);
        secondLayout = contentView.findViewById(R.id.second_linear);
        cancelLayout = contentView.findViewById(R.id.cancel_linear);
        // Only 0 and 1 are handled; any other value leaves the second row at the visibility set in
        // the layout.
        if (btntype == 0) {
            secondLayout.setVisibility(View.GONE);
        } else if (btntype == 1) {
            secondLayout.setVisibility(View.VISIBLE);
        }
        firstLayout.setOnClickListener(clickListener);
        secondLayout.setOnClickListener(clickListener);
        // Cancel taps, real or synthesized by the touch handler below, are passed only to
        // clickListener.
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
                // Returning true for every event, ACTION_DOWN included, keeps ACTION_UP coming to
                // this listener.
                return true;
            }
        });
    }

}
