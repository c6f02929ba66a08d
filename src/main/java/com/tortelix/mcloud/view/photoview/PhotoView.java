/*
 * Image view whose drawing matrix is baseMatrix, a fit-centre mapping rebuilt when the drawable or
 * size changes, followed by zoomMatrix, which gestures change. Every change goes through
 * applyMatrix, which corrects zoomMatrix so the image fills or centres on each axis and then sets
 * the combined matrix. Touches always go to both detectors, and the parent is asked to stay out of
 * the gesture while the image is zoomed or pinched.
 */
package com.tortelix.mcloud.view.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Shows its image fit-centre; pinch or double tap zooms, a drag moves the zoomed image, and a
 * confirmed single tap calls the tap listener.
 */
public class PhotoView extends AppCompatImageView {

	private static final float MAX_SCALE = 3f;
	private static final float DOUBLE_TAP_SCALE = 2f;

	private final Matrix baseMatrix = new Matrix();
	/**
	 * A scale of 1 means fit-centre; gestures keep it between 1 and MAX_SCALE.
	 */
	private final Matrix zoomMatrix = new Matrix();
	private final Matrix drawMatrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;
	private PhotoViewAttacher.OnViewTapListener tapListener;

	public PhotoView(Context context) {
		this(context, null);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = getScale();
				// Clamps the resulting zoom to 1..3 and turns it back into a step, e.g. zoom 2.5
				// with gesture 1.5 gives 3 / 2.5 = 1.2.
				float factor = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor())) / scale;
				zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				applyMatrix();
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true on down lets the detector receive the rest of the gesture, so
				// scrolls and taps fire.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				zoomMatrix.postTranslate(-distanceX, -distanceY);
				applyMatrix();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Any zoom above fit goes back to fit; otherwise the image zooms 2× around the
				// tap.
				if (getScale() > 1f) {
					zoomMatrix.reset();
				} else {
					zoomMatrix.postScale(DOUBLE_TAP_SCALE, DOUBLE_TAP_SCALE, e.getX(), e.getY());
				}
				applyMatrix();
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (tapListener != null) {
					tapListener.onViewTap();
				}
				return true;
			}
		});
	}

	public void setOnSingleTapConfirmed(PhotoViewAttacher.OnViewTapListener listener) {
		this.tapListener = listener;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// The super constructor may set a drawable before the fields exist.
		if (zoomMatrix != null) {
			resetMatrix();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resetMatrix();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		// While zoomed or pinching, the pager must leave the gesture here.
		if (getScale() > 1f || event.getPointerCount() > 1) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		return true;
	}

	private float getScale() {
		float[] values = new float[9];
		zoomMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	private void resetMatrix() {
		Drawable drawable = getDrawable();
		zoomMatrix.reset();
		// An intrinsic width of 0 or less or an unmeasured view leaves baseMatrix as it was,
		// though the zoom is still reset.
		if (drawable != null && drawable.getIntrinsicWidth() > 0 && getWidth() > 0) {
			baseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
					new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		}
		applyMatrix();
	}

	// Keeps the image covering the view where it is larger, centred where it is smaller.
	private void applyMatrix() {
		Drawable drawable = getDrawable();
		if (drawable != null) {
			drawMatrix.set(baseMatrix);
			drawMatrix.postConcat(zoomMatrix);
			RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			drawMatrix.mapRect(rect);
			// The correction goes into zoomMatrix itself, not only the drawn matrix, so the next
			// gesture starts from the corrected position.
			zoomMatrix.postTranslate(offset(rect.left, rect.right, getWidth()), offset(rect.top, rect.bottom, getHeight()));
		}
		// Recomputed after the correction so the drawn matrix includes it.
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(zoomMatrix);
		setImageMatrix(drawMatrix);
	}

	private static float offset(float start, float end, int size) {
		// Smaller than the view: centres it, e.g. start 10, end 110 and size 300 give
		// (300-110-10)/2 = 90, moving the image to 100..200.
		if (end - start <= size) {
			return (size - end - start) / 2;
		}
		// Larger than the view: closes a gap at either edge, e.g. start 20 gives -20; an image
		// already covering the view gets 0.
		return start > 0 ? -start : end < size ? size - end : 0;
	}

}
