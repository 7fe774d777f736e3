/*
 * Keeps two matrices: baseMatrix fits the drawable into the content area with ScaleToFit.CENTER,
 * and zoomMatrix holds the user's scale and pan. applyMatrix multiplies them into drawMatrix and
 * hands the result to the ImageView, which therefore has to use the MATRIX scale type. Each touch
 * goes first to the pinch detector and then to the gesture detector. Every change to zoomMatrix is
 * followed by keepImageInView and applyMatrix, and a new image, a size change or a double tap
 * while zoomed resets zoomMatrix and refits baseMatrix.
 */
package pl.elnobex.mkonferencja.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * An ImageView for the photo pager that can be zoomed with a pinch or a double tap and moved with
 * one finger while zoomed. Unzoomed, the image is fitted and centred in the view. While zoomed,
 * canScrollHorizontally reports whether the image can still move, so a ViewPager only turns the
 * page once the image edge is reached.
 */
public class TouchImageView extends AppCompatImageView {

    /**
     * Zoom is relative to the fitted image, so 1 is the fitted size and 4 is four times that.
     */
    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2.5f;

    // Fits the drawable into the view (the unzoomed state).
    private final Matrix baseMatrix = new Matrix();
    // The user's zoom and pan, applied on top of baseMatrix.
    private final Matrix zoomMatrix = new Matrix();
    /**
     * Scratch matrix reused for each product, so no Matrix is allocated per touch event;
     * applyMatrix and computeImageRect both overwrite it.
     */
    private final Matrix drawMatrix = new Matrix();
    private final RectF imageRect = new RectF();
    /**
     * Buffer for Matrix.getValues, read by getZoom.
     */
    private final float[] matrixValues = new float[9];

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // With MATRIX the ImageView draws through setImageMatrix; under any other scale type the
        // matrices here would be ignored.
        super.setScaleType(ScaleType.MATRIX);

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true from onDown is what makes GestureDetector go on reporting scrolls
                // and double taps for the gesture.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Click listeners get a tap only after the double-tap window has passed, so a
                // double tap never also fires a click.
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap zooms in around the tapped point, or back out when already zoomed.
                if (isZoomed()) {
                    resetZoom();
                } else {
                    zoomBy(DOUBLE_TAP_SCALE, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // During a pinch, focus movement is handled by onScale, and an unzoomed image
                // cannot be dragged.
                if (!isZoomed() || scaleDetector.isInProgress()) {
                    return false;
                }
                // distanceX is the previous position minus the new one, so it is negated to move
                // the image with the finger.
                zoomMatrix.postTranslate(-distanceX, -distanceY);
                keepImageInView();
                applyMatrix();
                return true;
            }
        });

        // Sets a matrix even for an empty or unmeasured view; setImage* and onSizeChanged refit it
        // once a drawable and a size exist.
        resetZoom();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new image always starts unzoomed, so a reused view never shows a photo at the previous
        // image's zoom.
        resetZoom();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        resetZoom();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The content size is known only from here on, so baseMatrix is refit and any zoom
        // dropped, for example after rotation.
        resetZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event reaches both detectors; the scale detector goes first so that onScroll can
        // check isInProgress.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        // A pinch belongs to this view; the pager must not take it as a page swipe.
        if (event.getPointerCount() > 1 && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // Always consuming the events keeps the rest of the gesture coming to this view, even
        // while unzoomed.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // Unzoomed, the view never claims it can scroll, so a horizontal swipe turns the page at
        // once.
        if (!isZoomed() || !computeImageRect()) {
            return false;
        }
        // Half a pixel of slack, so rounding does not keep the pager from turning the page.
        if (direction < 0) {
            // A negative direction asks whether there is more to show on the left: true while the
            // left edge is hidden off the content area, for example at -30.
            return imageRect.left < -0.5f;
        }
        return imageRect.right > getWidth() - getPaddingLeft() - getPaddingRight() + 0.5f;
    }

    private boolean isZoomed() {
        // The 0.01 margin absorbs float error after zooming back to MIN_SCALE, such as a scale of
        // 1.001.
        return getZoom() > MIN_SCALE + 0.01f;
    }

    private float getZoom() {
        zoomMatrix.getValues(matrixValues);
        // Scaling is always uniform and never rotated, so MSCALE_X alone is the zoom.
        return matrixValues[Matrix.MSCALE_X];
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float current = getZoom();
        // The total is clamped to 1..4. At zoom 3, a factor of 2 gives 4, so the matrix is scaled
        // by the ratio 4/3 around the focus, not by 2.
        float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, current * factor));
        zoomMatrix.postScale(target / current, target / current, focusX, focusY);
        keepImageInView();
        applyMatrix();
    }

    /**
     * Back to the fitted, centred image. Called from the superclass constructor too (an image set
     * in XML), before the fields of this class exist, hence the null check.
     */
    private void resetZoom() {
        if (zoomMatrix == null) {
            return;
        }
        zoomMatrix.reset();
        fitToView();
        applyMatrix();
    }

    private void fitToView() {
        baseMatrix.reset();
        Drawable drawable = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // Without a drawable or a measured size, baseMatrix stays the identity, so the image draws
        // at its own size from the top left until it is refit.
        if (drawable == null || viewWidth <= 0 || viewHeight <= 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        // CENTER scales by the smaller ratio and centres: an 800x400 image in a 400x400 area is
        // scaled by 0.5 to 400x200 and moved down by 100.
        baseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
    }

    private void applyMatrix() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        setImageMatrix(drawMatrix);
    }

    /**
     * Where the image lies in view coordinates under the current matrices. False when there is
     * no image with a size.
     */
    private boolean computeImageRect() {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return false;
        }
        // The rect is built from both matrices rather than read from the ImageView, so it already
        // includes zoom changes that applyMatrix has not set yet.
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        imageRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawMatrix.mapRect(imageRect);
        return true;
    }

    /**
     * Moves the image so that a side smaller than the view is centred and a larger side leaves no
     * gap at either edge.
     */
    private void keepImageInView() {
        if (!computeImageRect()) {
            return;
        }
        // These are content coordinates: the ImageView offsets its drawing by the padding, so 0 is
        // the padding edge.
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();

        float dx = 0;
        if (imageRect.width() <= viewWidth) {
            // A side no wider than the view is centred: width 300 in 400 with left at 20 gives dx
            // = 50 - 20 = 30.
            dx = (viewWidth - imageRect.width()) / 2f - imageRect.left;
        } else if (imageRect.left > 0) {
            // A wider image with a gap on the left has its left edge pulled back to 0; a gap on
            // the right is closed the same way.
            dx = -imageRect.left;
        } else if (imageRect.right < viewWidth) {
            dx = viewWidth - imageRect.right;
        }

        float dy = 0;
        if (imageRect.height() <= viewHeight) {
            dy = (viewHeight - imageRect.height()) / 2f - imageRect.top;
        } else if (imageRect.top > 0) {
            dy = -imageRect.top;
        } else if (imageRect.bottom < viewHeight) {
            dy = viewHeight - imageRect.bottom;
        }

        // The shift is applied to zoomMatrix after the scale or pan that caused the gap, so the
        // next applyMatrix shows the corrected position.
        zoomMatrix.postTranslate(dx, dy);
    }
}
