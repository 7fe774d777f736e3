/*
 * Reserves space below each row in getItemOffsets and paints the divider into that space in
 * onDraw, across the list's inner width between its paddings. Both use the same lineHeight, and
 * isLastItem compares the adapter position with the state's item count, so the final item gets
 * neither a gap nor a line. The paint colour and the height are fixed when the decoration is
 * created.
 */
package pl.elnobex.mkonferencja.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import pl.mkonferencja.exodus.R;

/**
 * Draws a thin horizontal line (1dp, colour line_divider) under every row of a vertical list except
 * the last one.
 */
public class LineDividerDecoration extends RecyclerView.ItemDecoration {

    private final Paint paint = new Paint();
    private final int lineHeight;

    public LineDividerDecoration(Context context) {
        paint.setColor(ContextCompat.getColor(context, R.color.line_divider));
        paint.setStyle(Paint.Style.FILL);
        // At least one pixel, so the line stays visible on low-density screens.
        lineHeight = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (isLastItem(view, parent, state)) {
            outRect.set(0, 0, 0, 0);
        } else {
            outRect.set(0, 0, 0, lineHeight);
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        // Only attached children are visited, so the cost follows the rows on screen, not the
        // length of the list.
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            if (isLastItem(child, parent, state)) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The line starts right below the child's bottom margin and follows translationY, so
            // it moves with rows during item animations.
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            canvas.drawRect(left, top, right, top + lineHeight, paint);
        }
    }

    private boolean isLastItem(View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // A view being removed has NO_POSITION and counts as not last, so it keeps its line while
        // it animates out.
        return position != RecyclerView.NO_POSITION && position == state.getItemCount() - 1;
    }
}
