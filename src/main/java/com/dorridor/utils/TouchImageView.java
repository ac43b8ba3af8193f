/*
 * The image is drawn only through its matrix. fitImage resets that matrix whenever the drawable or
 * the view size changes. Every pinch or drag copies the current matrix, changes it and passes it
 * to keepInView, which corrects the position before applying it. saveScale measures zoom relative
 * to the fitted size, so the lower bound of 1 means the fitted image. Every touch event goes to
 * the scale detector first, and a one-finger move pans only while no pinch is in progress.
 */
package com.dorridor.utils;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its image to the view, zooms it with a pinch between 1x and the maximum
 * zoom, and drags it with one finger while it is larger than the view.
 */
public class TouchImageView extends ImageView {

	float maxZoom = 3f;
	/**
	 * 1 means the fitted size; fitImage resets it to that.
	 */
	float saveScale = 1f;
	PointF last = new PointF();
	ScaleGestureDetector scaleDetector;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						// The total is clamped first and the step derived from it, so the zoom
						// stays in range. For example, at saveScale 2.5 a gesture factor of 1.6
						// would give 4; that is clamped to 3, so the matrix is scaled by 3 / 2.5 =
						// 1.2.
						float newScale = Math.max(1f,
								Math.min(maxZoom, saveScale * detector.getScaleFactor()));
						float factor = newScale / saveScale;
						saveScale = newScale;
						Matrix m = new Matrix(getImageMatrix());
						// Scaling about the fingers' midpoint keeps the point under them in place.
						m.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
						keepInView(m);
						return true;
					}
				});
	}

	public void setMaxZoom(float zoom) {
		maxZoom = zoom;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// A new image resets zoom and position; if the view has no size yet, onSizeChanged fits it
		// later.
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	/**
	 * Shows the whole image centred in the view, at zoom 1.
	 */
	private void fitImage() {
		Drawable d = getDrawable();
		if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0
				|| d.getIntrinsicHeight() <= 0) {
			return;
		}
		saveScale = 1f;
		Matrix m = new Matrix();
		m.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		setImageMatrix(m);
	}

	/**
	 * Moves the image so that it is centred along a side where it is smaller than the view and
	 * leaves no gap along a side where it is larger, then applies m.
	 */
	private void keepInView(Matrix m) {
		Drawable d = getDrawable();
		if (d == null) {
			return;
		}
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		m.mapRect(rect);
		m.postTranslate(shift(rect.left, rect.right, getWidth()),
				shift(rect.top, rect.bottom, getHeight()));
		setImageMatrix(m);
	}

	/**
	 * Returns the correction for one axis. With size 100: an image from 10 to 60 moves by (100 -
	 * 50) / 2 - 10 = 15 and then spans 25 to 75. An image from 20 to 220 moves by -20 to meet the
	 * start. An image from -150 to 50 moves by 50 to meet the end.
	 */
	private float shift(float start, float end, int size) {
		if (end - start <= size) {
			return (size - (end - start)) / 2 - start;
		} else if (start > 0) {
			return -start;
		} else if (end < size) {
			return size - end;
		}
		return 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			last.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			// Panning is skipped during a pinch, so the pinch and the drag never both move the
			// image in the same event.
			if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
				Matrix m = new Matrix(getImageMatrix());
				m.postTranslate(event.getX() - last.x, event.getY() - last.y);
				keepInView(m);
				last.set(event.getX(), event.getY());
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Drag on from the finger that stays down, so the image does not jump.
			int stay = event.getActionIndex() == 0 ? 1 : 0;
			last.set(event.getX(stay), event.getY(stay));
			break;
		}
		// Returning true claims the whole gesture, so the later MOVE and POINTER_UP events also
		// arrive here.
		return true;
	}
}
