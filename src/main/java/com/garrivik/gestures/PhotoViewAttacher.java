/*
 * Turns an ImageView to matrix scaling and makes itself the view's touch and layout listener. The
 * drawn matrix is baseMatrix, which fits the picture into the padded view, followed by suppMatrix,
 * which holds the user's zoom and pan. Pinch, drag and double-tap gestures change only suppMatrix,
 * and each change then goes through applyMatrix, which shifts the picture back into place and
 * pushes the product to the view. A size change or update() rebuilds baseMatrix and drops the
 * zoom, and single taps inside the picture are reported as fractions of its size.
 */
package com.garrivik.gestures;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Makes an ImageView zoomable: pinch to zoom, drag to move, double tap to zoom in or back out.
 * The picture starts fitted into the view; call update() when the view gets a new picture.
 */
public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {
	/**
	 * Measured against the fitted size, because getScale reads suppMatrix and not the drawn
	 * matrix.
	 */
	private static final float MAX_SCALE = 4f;
	private static final float DOUBLE_TAP_SCALE = 2f;

	private final ImageView imageView;
	private final Matrix baseMatrix = new Matrix();
	private final Matrix suppMatrix = new Matrix();
	private final Matrix drawMatrix = new Matrix();
	/**
	 * Scratch buffer for getScale, reused to avoid allocating on every touch.
	 */
	private final float[] matrixValues = new float[9];
	private final GestureDetector gestureDetector;
	private final ScaleGestureDetector scaleDetector;
	private OnPhotoTapListener photoTapListener;

	public PhotoViewAttacher(ImageView imageView) {
		this.imageView = imageView;
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		imageView.setOnTouchListener(this);
		imageView.addOnLayoutChangeListener(this);
		scaleDetector = new ScaleGestureDetector(imageView.getContext(),
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						float factor = detector.getScaleFactor();
						float scale = getScale();
						// The zoom stays between the fitted size and MAX_SCALE times it.
						factor = Math.max(1f / scale, Math.min(MAX_SCALE / scale, factor));
						// Scaling about the focus point keeps the spot between the fingers still
						// on screen.
						suppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
						applyMatrix();
						return true;
					}
				});
		gestureDetector = new GestureDetector(imageView.getContext(),
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
						// Panning is skipped while a pinch runs, so two-finger movement only
						// zooms. onScroll's distances are previous minus current position, so they
						// are negated to move the picture with the finger.
						if (!scaleDetector.isInProgress()) {
							suppMatrix.postTranslate(-dx, -dy);
							applyMatrix();
						}
						return true;
					}

					@Override
					public boolean onDoubleTap(MotionEvent e) {
						// Double tap toggles: any zoom is dropped back to the fitted view,
						// otherwise the picture doubles about the tapped point.
						if (getScale() > 1f) {
							suppMatrix.reset();
						} else {
							suppMatrix.postScale(DOUBLE_TAP_SCALE, DOUBLE_TAP_SCALE, e.getX(), e.getY());
						}
						applyMatrix();
						return true;
					}

					@Override
					public boolean onSingleTapConfirmed(MotionEvent e) {
						RectF rect = getDisplayRect();
						if (photoTapListener != null && rect != null && rect.contains(e.getX(), e.getY())) {
							// Fractions run from 0 to 1 across the picture; for example, with
							// rect.left 100 and width 200, a tap at x 150 gives 0.25.
							photoTapListener.onPhotoTap(imageView, (e.getX() - rect.left) / rect.width(),
									(e.getY() - rect.top) / rect.height());
							return true;
						}
						// Taps outside the picture, or with no listener set, are left unhandled.
						return false;
					}
				});
	}

	public void setOnPhotoTapListener(OnPhotoTapListener listener) {
		this.photoTapListener = listener;
	}

	/**
	 * Fits the current picture into the view again, unzoomed.
	 */
	public void update() {
		Drawable d = imageView.getDrawable();
		int viewWidth = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
		int viewHeight = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
		baseMatrix.reset();
		// With no drawable, an unmeasured view or a drawable without an intrinsic size, baseMatrix
		// stays the identity.
		if (d != null && viewWidth > 0 && viewHeight > 0 && d.getIntrinsicWidth() > 0
				&& d.getIntrinsicHeight() > 0) {
			// CENTER scales both axes by the same factor, so the whole picture fits and is
			// centred.
			baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
					new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
		}
		suppMatrix.reset();
		applyMatrix();
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
			int oldTop, int oldRight, int oldBottom) {
		// Only a change of width or height refits the picture; moving the view keeps the current
		// zoom.
		if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
			update();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// While zoomed in, a drag moves the picture instead of paging the parent.
		if (v.getParent() != null) {
			// Asked anew on every event, so the parent regains drags as soon as the zoom returns
			// to 1.
			v.getParent().requestDisallowInterceptTouchEvent(getScale() > 1f);
		}
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		// Always consuming the event keeps the whole gesture, from the down event on, flowing to
		// both detectors.
		return true;
	}

	private float getScale() {
		suppMatrix.getValues(matrixValues);
		// Only the X scale is read: every zoom scales both axes by the same factor, and
		// translations leave this entry alone.
		return matrixValues[Matrix.MSCALE_X];
	}

	/**
	 * The picture's bounds in the view, or null without a picture.
	 */
	private RectF getDisplayRect() {
		Drawable d = imageView.getDrawable();
		if (d == null) {
			return null;
		}
		// Intrinsic bounds are mapped through the same base-then-supp product the view draws with.
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(suppMatrix);
		drawMatrix.mapRect(rect);
		return rect;
	}

	/**
	 * Keeps the picture on screen: centred along a side where it is smaller than the view, else
	 * with no gap at its edges.
	 */
	private void applyMatrix() {
		RectF rect = getDisplayRect();
		if (rect != null) {
			int viewWidth = imageView.getWidth();
			int viewHeight = imageView.getHeight();
			float dx = 0;
			float dy = 0;
			// Example: view width 1000 and picture width 600 at left 100 give dx 100, moving left
			// to 200 with 200 on each side. A wider picture at left 50 gets dx -50 to close the
			// gap.
			if (rect.width() <= viewWidth) {
				dx = (viewWidth - rect.width()) / 2 - rect.left;
			} else if (rect.left > 0) {
				dx = -rect.left;
			} else if (rect.right < viewWidth) {
				dx = viewWidth - rect.right;
			}
			if (rect.height() <= viewHeight) {
				dy = (viewHeight - rect.height()) / 2 - rect.top;
			} else if (rect.top > 0) {
				dy = -rect.top;
			} else if (rect.bottom < viewHeight) {
				dy = viewHeight - rect.bottom;
			}
			// Applied after every change, so suppMatrix never keeps an offset that leaves a gap.
			suppMatrix.postTranslate(dx, dy);
		}
		// Runs even without a picture, so the view always gets the current matrix.
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(suppMatrix);
		imageView.setImageMatrix(drawMatrix);
	}

	public interface OnPhotoTapListener {
		void onPhotoTap(View view, float x, float y);
	}
}
