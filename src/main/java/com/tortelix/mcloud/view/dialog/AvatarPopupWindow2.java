/*
 * Bottom popup like the camera, album and cancel chooser, plus two extra rows whose visibility
 * comes from the constructor flags. Every row, shown or not, gets the caller's listener, but a
 * GONE row takes no taps. A finger lifted on the backdrop above the panel with id bottom becomes a
 * click on the cancel row.
 */
package com.tortelix.mcloud.view.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.tortelix.mcloud.R;

@SuppressLint({"InflateParams", "ClickableViewAccessibility"})
public class AvatarPopupWindow2 extends BasePopupWindow {

    private LinearLayout cameraLayout;
    private LinearLayout albumLayout;
    /**
     * 两个扩展项，根据参数显示或隐藏
     */
    private LinearLayout extraLayout1;
    private LinearLayout extraLayout2;
    private LinearLayout cancelLayout;

    // Takes an Activity directly, so unlike the context-taking popups no cast can fail here.
    public AvatarPopupWindow2(Activity activity, boolean showExtra1, boolean showExtra2, final View.OnClickListener clickListener) {
        super(activity, R.layout.popup_avatar);
        cameraLayout = contentView.findViewById(R.id.camera_linear);
        albumLayout = contentView.findViewById(R.id.album_linear);
        extraLayout1 = contentView.findViewById(R.id.extra_linear1);
        extraLayout2 = contentView.findViewById(R.id.extra_linear2);
        cancelLayout = contentView.findViewById(R.id.cancel_linear);
        // GONE rather than INVISIBLE, so a hidden row also gives up its space in the panel.
        if (showExtra1) {
            extraLayout1.setVisibility(View.VISIBLE);
        } else {
            extraLayout1.setVisibility(View.GONE);
        }
        if (showExtra2) {
            extraLayout2.setVisibility(View.VISIBLE);
        } else {
            extraLayout2.setVisibility(View.GONE);
        }
        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        albumLayout.setOnClickListener(clickListener);
        cameraLayout.setOnClickListener(clickListener);
        extraLayout2.setOnClickListener(clickListener);
        extraLayout1.setOnClickListener(clickListener);
        // A view holds a single click listener, so this replaces the dismissing one set above;
        // cancel and backdrop taps go to clickListener.
        cancelLayout.setOnClickListener(clickListener);
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Looked up on each event; getTop only has a meaningful value once the popup has
                // been laid out.
                int top = contentView.findViewById(R.id.bottom).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < top) {
                        cancelLayout.performClick();
                    }
                }
                // Consuming every event, ACTION_DOWN included, is what lets the matching ACTION_UP
                // reach this listener.
                return true;
            }
        });
    }

}
