package com.hjq.xtoast;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Stand-in for XToast (not served here): a tip window shown by an anchor view with Android's
 * PopupWindow, hidden again after its duration.
 */
public class XToast<X extends XToast<?>> {

    private final Activity activity;
    private final PopupWindow popupWindow;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable dismissRunnable;
    private int duration;

    public XToast(Activity activity) {
        this.activity = activity;
        // Built on a PopupWindow tied to an anchor, whereas XToast adds its own window through the
        // WindowManager.
        popupWindow = new PopupWindow(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dismissRunnable = () -> {
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        };
    }

    /** Window animation style. */
    @SuppressWarnings("unchecked")
    public X setAnimStyle(int animStyle) {
        popupWindow.setAnimationStyle(animStyle);
        return (X) this;
    }

    /** Time shown, in milliseconds. */
    @SuppressWarnings("unchecked")
    public X setDuration(int durationMs) {
        duration = durationMs;
        return (X) this;
    }

    /** Content layout. */
    @SuppressWarnings("unchecked")
    public X setContentView(int layoutId) {
        popupWindow.setContentView(LayoutInflater.from(activity).inflate(layoutId, null));
        return (X) this;
    }

    /** Whether it is showing. */
    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    /**
     * Shows it by anchor, centred on it horizontally: above it for Gravity.TOP, below it
     * otherwise; moved by xOff, yOff. Hidden after the duration.
     */
    public void showAsDropDown(View anchor, int gravity, int xOff, int yOff) {
        View content = popupWindow.getContentView();
        content.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int x = (anchor.getWidth() - content.getMeasuredWidth()) / 2 + xOff;
        int y = yOff;
        if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP) {
            y -= anchor.getHeight() + content.getMeasuredHeight();
        }
        popupWindow.showAsDropDown(anchor, x, y);
        handler.removeCallbacks(dismissRunnable);
        if (duration > 0) {
            handler.postDelayed(dismissRunnable, duration);
        }
    }
}
