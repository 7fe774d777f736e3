/*
 * Clips normal ImageView drawing to a circle inside the padding: onDraw rebuilds the circle path
 * on every draw from the current size and padding, clips the canvas, then lets the superclass
 * draw. All constructors set CENTER_CROP after the superclass has read the layout attributes, so a
 * scale type from XML is overridden, while one set in code later is kept.
 */
package pl.elnobex.mkonferencja.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * An ImageView that shows its image cropped to the largest circle that fits the view, centred.
 * The image is scaled with CENTER_CROP so the circle is always filled.
 */
public class CircleImageView extends AppCompatImageView {

    private final Path clipPath = new Path();

    public CircleImageView(Context context) {
        super(context);
        init();
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setScaleType(ScaleType.CENTER_CROP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The radius comes from the smaller content side, so a 200x120 content area gets a circle
        // of radius 60, centred across the width.
        float radius = Math.min(width, height) / 2f;

        clipPath.reset();
        clipPath.addCircle(getPaddingLeft() + width / 2f, getPaddingTop() + height / 2f, radius, Path.Direction.CW);

        // The clip is undone after drawing, so the canvas is left as it was handed in.
        int saveCount = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
