/*
 * Crop picker view: setDrawable stores the picture and target size, and reset, also run when the
 * view gets a size, builds the frame and a matrix that scales the picture just enough to cover it.
 * Every drag and pinch builds a candidate matrix and passes it through setMatrix, which shifts it
 * so the picture still covers the frame before it is stored and drawn. getCropImage inverts the
 * stored matrix to find the frame's area in bitmap pixels and cuts that out.
 */
package com.tortelix.mcloud.view.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Shows a picture under a centred frame of the crop aspect; the picture is dragged and pinched
 * under the frame and always covers it. getCropImage() gives the part under the frame.
 */
public class CropImageView extends View {

	/**
	 * Zoom limit relative to minScale, the cover-the-frame scale, not to the picture's own size.
	 */
	private static final float MAX_ZOOM = 4f;

	private final Paint shadePaint = new Paint();
	private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;
	private Drawable drawable;
	private int cropWidth;
	private int cropHeight;
	// Maps drawable coordinates to view coordinates.
	private Matrix matrix = new Matrix();
	private RectF frame = new RectF();
	/**
	 * Smallest scale at which the picture covers the frame on both axes; pinching never goes below
	 * it.
	 */
	private float minScale;

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		shadePaint.setColor(0x99000000);
		framePaint.setColor(Color.WHITE);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = getScale();
				// Clamps the new scale to minScale..4×minScale and turns it back into a step on
				// the current scale, e.g. scale 1.0, minScale 0.5 and gesture 5 give 2.0 / 1.0 =
				// 2.
				float factor = Math.max(minScale, Math.min(minScale * MAX_ZOOM, scale * detector.getScaleFactor())) / scale;
				Matrix next = new Matrix(matrix);
				next.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				setMatrix(next);
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				Matrix next = new Matrix(matrix);
				// distanceX/Y is the finger's movement reversed, so it is negated to move the
				// picture with the finger.
				next.postTranslate(-distanceX, -distanceY);
				setMatrix(next);
				return true;
			}
		});
	}

	/**
	 * drawable must be non-null and cropWidth and cropHeight positive; the bounds set here are the
	 * drawable-space rectangle that the matrix maps.
	 */
	public void setDrawable(Drawable drawable, int cropWidth, int cropHeight) {
		this.drawable = drawable;
		this.cropWidth = cropWidth;
		this.cropHeight = cropHeight;
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		reset();
	}

	/**
	 * The bitmap region under the frame, scaled down to at most cropWidth x cropHeight. Reads state
	 * only, so a worker thread may call it.
	 */
	public Bitmap getCropImage() {
		// Works only for a BitmapDrawable; any other drawable fails this cast.
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		Matrix inverse = new Matrix();
		new Matrix(matrix).invert(inverse);
		RectF region = new RectF(frame);
		inverse.mapRect(region);
		// Drawable coordinates to bitmap pixels (they differ when the bitmap's density does).
		float toPixels = bitmap.getWidth() / (float) drawable.getIntrinsicWidth();
		// Rounding can reach just past the bitmap edge, so left and top are clamped at 0 and width
		// and height at what remains.
		int left = Math.max(0, Math.round(region.left * toPixels));
		int top = Math.max(0, Math.round(region.top * toPixels));
		int width = Math.min(bitmap.getWidth() - left, Math.round(region.width() * toPixels));
		int height = Math.min(bitmap.getHeight() - top, Math.round(region.height() * toPixels));
		// Only downscales, e.g. a 1000×500 region with a 400×200 target gives 0.4, while a 300×150
		// region stays at 1.
		float scale = Math.min(1f, Math.min(cropWidth / (float) width, cropHeight / (float) height));
		Matrix scaleMatrix = new Matrix();
		scaleMatrix.setScale(scale, scale);
		return Bitmap.createBitmap(bitmap, left, top, width, height, scaleMatrix, true);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		reset();
	}

	// Centres a frame of the crop aspect in 90% of the view, and the picture covering it.
	private void reset() {
		// Without a drawable or a size there is nothing to fit; setDrawable and onSizeChanged both
		// call again.
		if (drawable == null || getWidth() == 0) {
			return;
		}
		// The frame keeps the crop aspect, e.g. a 1000×800 view with a 400×300 target gives
		// min(2.25, 2.4) = 2.25, so a 900×675 frame.
		float frameScale = Math.min(getWidth() * 0.9f / cropWidth, getHeight() * 0.9f / cropHeight);
		float frameWidth = cropWidth * frameScale;
		float frameHeight = cropHeight * frameScale;
		frame = new RectF((getWidth() - frameWidth) / 2, (getHeight() - frameHeight) / 2,
				(getWidth() + frameWidth) / 2, (getHeight() + frameHeight) / 2);
		int imageWidth = drawable.getIntrinsicWidth();
		int imageHeight = drawable.getIntrinsicHeight();
		// max, not min, so the picture covers the frame: a 2000×1000 picture under a 900×675 frame
		// gives max(0.45, 0.675) = 0.675.
		minScale = Math.max(frameWidth / imageWidth, frameHeight / imageHeight);
		Matrix next = new Matrix();
		next.setScale(minScale, minScale);
		next.postTranslate(frame.centerX() - imageWidth * minScale / 2, frame.centerY() - imageHeight * minScale / 2);
		setMatrix(next);
	}

	private float getScale() {
		float[] values = new float[9];
		matrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	// Moves the picture back over any part of the frame it leaves uncovered, then shows it.
	private void setMatrix(Matrix next) {
		RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		next.mapRect(rect);
		// The scale stays at or above minScale, so the picture is never narrower or shorter than
		// the frame and at most one edge per axis can fall inside it.
		float dx = rect.left > frame.left ? frame.left - rect.left : rect.right < frame.right ? frame.right - rect.right : 0;
		float dy = rect.top > frame.top ? frame.top - rect.top : rect.bottom < frame.bottom ? frame.bottom - rect.bottom : 0;
		next.postTranslate(dx, dy);
		matrix = next;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (drawable == null) {
			return false;
		}
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (drawable == null) {
			return;
		}
		canvas.save();
		canvas.concat(matrix);
		drawable.draw(canvas);
		canvas.restore();
		// Four shade rectangles around the frame leave the frame area itself unshaded.
		canvas.drawRect(0, 0, getWidth(), frame.top, shadePaint);
		canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), shadePaint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, shadePaint);
		canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, shadePaint);
		canvas.drawRect(frame, framePaint);
	}

}
