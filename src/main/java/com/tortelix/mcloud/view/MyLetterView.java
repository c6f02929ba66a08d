/*
 * A vertical letter index bar. onDraw lays the letters out in equal slots. dispatchTouchEvent maps
 * the y of a touch to a slot, reports a newly touched letter to the OnLetterChangedListener, shows
 * it in the optional hint TextView and redraws it highlighted; on lift or cancel it clears the
 * selection, the background and the hint. Slot height always comes from DEFAULT_LETTERS.length
 * (27), even when setLetters gives another array, so with a shorter array a touch in the remaining
 * lower slots selects nothing.
 */
package com.tortelix.mcloud.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.tortelix.mcloud.R;
import com.tortelix.mcloud.util.AppUtils;

public class MyLetterView extends View {

	private OnLetterChangedListener touchListener;
	
	//侧边字符浮现时，中间字符提示的控件
	private TextView hintView;
	public static String[] DEFAULT_LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H",
		"I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W",
		"X", "Y", "Z", "#"};
	private String[] letters = DEFAULT_LETTERS;
	//当前触摸选中的字母序号
	private int selectedIndex = -1;
	private Paint paint = new Paint();
	private Context context;

	public MyLetterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public MyLetterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public MyLetterView(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		final float y = event.getY();// 点击y坐标
		final int oldSelectedIndex = selectedIndex; 
		final OnLetterChangedListener listener = touchListener;
		// Example: a view 540 high touched at y 110 gives 110 / 540 * 27 = 5.5, so c is 5, the
		// letter F. The cast truncates toward zero, so a slightly negative y still maps to slot 0;
		// the range check below ignores any c outside the array.
		final int c = (int) (y / getHeight() * DEFAULT_LETTERS.length);// 点击y坐标所占总高度的比例*DEFAULT_LETTERS数组的长度就等于点击的字母序号

		if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
			setBackgroundResource(R.drawable.sidebar_bg);
			//如果点击的对象与之前存储的对象不一致，改变
			if (oldSelectedIndex != c) {
				if (c >= 0 && c < letters.length) {
					if (listener != null) {
						listener.onLetterChanged(letters[c]);
					}

					if (hintView != null) {
						hintView.setText(letters[c]);
						hintView.setVisibility(View.VISIBLE);
					}

					selectedIndex = c;

					// 重绘控件，重绘后invalidate会调用onDraw()方法，即每当用户在字母栏发生滑动都会重新初始化颜色
					invalidate();
				}
			}
		} else {
			// 如果是抬起或者取消，则启动下列操作
			// 此时重新初始化字母栏颜色和选中字母index，使主动点击和slide结束后都变回白色和解除选中状态
			setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			selectedIndex = -1;
			invalidate();
			if (hintView != null) {
				hintView.setVisibility(View.INVISIBLE);
			}
		}

		// The event is always consumed, so this view receives the MOVE and UP events of the
		// gesture and the touch never reaches views beneath it.
		return true;
	}

	// 绘制字母
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final int h = getHeight();// 控件的高
		final int width = getWidth();// 控件的宽度
		// Example: a height of 540 gives slots of 20. Letter i has its baseline at 20 * (i + 1),
		// so A sits at 20 and # at 540.
		final int singleHeight = h / DEFAULT_LETTERS.length;// 根据字母的多少设置每个字母的高度
		for (int i = 0; i < letters.length; i++) {
			// All paint settings are applied again for each letter because the reset at the end of
			// the loop clears them, the highlight colour and the fake bold included.
			paint.setColor(getResources().getColor(R.color.color_999999));
			paint.setTypeface(Typeface.DEFAULT_BOLD);// 设置字符类型
			paint.setAntiAlias(true);// 抗锯齿
			paint.setTextSize(AppUtils.spToPx(12, context));
			if (i == selectedIndex) {
				paint.setColor(Color.parseColor("#3399ff"));
				paint.setFakeBoldText(true);
			}
			final float xPos = width / 2 - paint.measureText(letters[i]) / 2; // x坐标
			final float yPos = singleHeight * i + singleHeight; //y坐标
			canvas.drawText(letters[i], xPos, yPos, paint);// 画出字母
			paint.reset();// 重置画笔
		}

	}
	
	/**
	 * No invalidate is called, so the new array appears on the next redraw.
	 */
	public void setLetters(String[] l){
		letters = l;
	}

	public interface OnLetterChangedListener {//自定义接口
		void onLetterChanged(String letter);
	}

	// 为了方便与其他类的交互，设置一个自定义的接口
	public void setOnTouchingLetterChangedListener(
			OnLetterChangedListener listener) {
		this.touchListener = listener;
	}

	public void setTextView(TextView textView) {
		this.hintView = textView;
	}

}
