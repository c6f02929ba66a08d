/*
 * Clips an image view's drawing to a rounded rectangle using two offscreen layers: a white rounded
 * rectangle is drawn first, then the normal view content is composited onto it with SRC_IN so only
 * pixels inside the shape survive. onLayout keeps the shape's bounds equal to the view size. The
 * corner radius comes from the rciv_radius attribute, a density-scaled default, or setRectRadius.
 */
package com.tortelix.mcloud.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.tortelix.mcloud.R;

public class RoundedCornerImageView extends AppCompatImageView {


    private final RectF bounds = new RectF();
    /**
     * Read by init as the default: used unscaled as the XML fallback, or multiplied by density
     * when there are no attributes.
     */
    private float radius = 5f;
    /**
     * Paint for the inner layer; its SRC_IN mode takes effect when that layer is restored.
     */
    private final Paint maskPaint = new Paint();
    private final Paint backgroundPaint = new Paint();


    /**
     * Takes pixels, not dp, and applies no density scaling before redrawing.
     */
    public void setRectRadius(float radius){
        this.radius = radius;
        invalidate();
    }

    public RoundedCornerImageView(Context context) {
        super(context);
        init(context, null);
    }

    public RoundedCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RoundedCornerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        maskPaint.setAntiAlias(true);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(Color.WHITE); // 背景不透明

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedCornerImageView);
            // getDimensionPixelSize rounds to whole pixels; for example at density 3 a view
            // inflated without rciv_radius keeps 5px, while one built in code gets 15px.
            radius = a.getDimensionPixelSize(R.styleable.RoundedCornerImageView_rciv_radius, (int) radius);
            a.recycle();
        } else {
            float density = context.getResources().getDisplayMetrics().density;
            radius = radius * density;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Bounds stay empty until the first onLayout, so nothing is drawn before layout.
        canvas.saveLayer(bounds, backgroundPaint, Canvas.ALL_SAVE_FLAG);
        canvas.drawRoundRect(bounds, radius, radius, backgroundPaint);
        // SRC_IN keeps content only where the rounded rectangle has alpha; transparent image
        // pixels inside it show the white fill.
        canvas.saveLayer(bounds, maskPaint, Canvas.ALL_SAVE_FLAG);
        super.draw(canvas);
        // The inner restore must come first, because it composites the content onto the mask; the
        // outer restore then draws the result to the real canvas.
        canvas.restore();
        canvas.restore();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        final int width = getWidth();
        final int height = getHeight();

        bounds.set(0f, 0f, width, height);

    }
}
