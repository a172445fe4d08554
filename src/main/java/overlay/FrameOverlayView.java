/*
 * Draws a mask over the whole view with a stroked hole, either a circle or a card, and tells the
 * listener the hole's bounds each time they are recomputed. The radius and shape setters only
 * store values. redraw() applies them by recomputing bounds and invalidating, and onSizeChanged
 * recomputes bounds once the view is laid out.
 */
package overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

/**
 * The capture frame drawn over the preview: a circle for a face, a 4:2.5 card otherwise, with the
 * rest masked. Each redraw tells the listener the shape's bounds.
 */
public final class FrameOverlayView extends View {

    public interface OnShapeBoundsListener {
        void onShapeBoundsChanged(RectF bounds);
    }

    private final OnShapeBoundsListener listener;
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Paint's default opaque black until setMaskColor.
     */
    private final Paint maskPaint = new Paint();
    private final RectF bounds = new RectF();
    private int radius;
    private boolean drawCircle;

    public FrameOverlayView(Context context, OnShapeBoundsListener listener) {
        super(context);
        this.listener = listener;
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(8f);
        framePaint.setColor(Color.WHITE);
    }

    public void setFrameColor(int color) {
        framePaint.setColor(color);
        invalidate();
    }

    public void setMaskColor(int color) {
        // No invalidate here, unlike setFrameColor, so the colour shows at the next draw.
        maskPaint.setColor(color);
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public void setDrawCircle(boolean drawCircle) {
        this.drawCircle = drawCircle;
    }

    public void redraw() {
        updateBounds();
        invalidate();
    }

    private void updateBounds() {
        ViewGroup.LayoutParams params = getLayoutParams();
        // Before layout the view is 0 wide, so the layout params' size stands in; only exact sizes
        // there give a real centre, since MATCH_PARENT is -1.
        int width = getWidth() > 0 ? getWidth() : params != null ? params.width : 0;
        int height = getHeight() > 0 ? getHeight() : params != null ? params.height : 0;
        float cx = width / 2f;
        float cy = height / 2f;
        if (drawCircle) {
            bounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        } else {
            // The card is 90% of the width, with height width/1.6: a 1000-px view gives half 450,
            // so 900 by 562.5, the 4:2.5 ratio.
            float half = width * 0.45f;
            bounds.set(cx - half, cy - half / 1.6f, cx + half, cy + half / 1.6f);
        }
        if (listener != null) {
            // A copy, so the listener cannot change the bounds onDraw uses.
            listener.onShapeBoundsChanged(new RectF(bounds));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBounds();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Path hole = new Path();
        if (drawCircle) {
            hole.addCircle(bounds.centerX(), bounds.centerY(), bounds.width() / 2f, Path.Direction.CW);
        } else {
            hole.addRect(bounds, Path.Direction.CW);
        }
        Path mask = new Path();
        mask.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        // The full-view rectangle minus the hole is the mask; the frame is stroked after it so it
        // lies on top of the mask's edge.
        mask.op(hole, Path.Op.DIFFERENCE);
        canvas.drawPath(mask, maskPaint);
        canvas.drawPath(hole, framePaint);
    }
}
