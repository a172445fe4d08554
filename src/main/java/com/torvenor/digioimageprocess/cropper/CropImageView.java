/*
 * Keeps the crop window, cropRect, in bitmap pixels. It maps the window to view coordinates only
 * for drawing and for touch hit tests, using the FIT_CENTER scale and centring offsets. Setting
 * the bitmap or the aspect ratio resets the window. Touches then change it through drag, clamped
 * to the bitmap. onDraw dims the area outside the window and outlines it.
 */
package com.torvenor.digioimageprocess.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Shows the image with a crop window of the requested aspect ratio. A drag inside the window moves
 * it; without a fixed ratio a drag near an edge moves that edge. {@link #getCroppedImage()} cuts
 * the window out of the image at its full resolution.
 */
public class CropImageView extends AppCompatImageView {

    public enum Guidelines { OFF, ON_TOUCH, ON }

    /** The outcome of a crop: the URI of the cropped image. */
    public static class CropResult {
        private final Uri uri;

        public CropResult(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }

    /**
     * This is a touch distance in view pixels, not bitmap pixels, within which a press grabs an
     * edge.
     */
    private static final float EDGE_SLOP = 48f;

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint maskPaint = new Paint();
    private Bitmap bitmap;
    private float aspectX = 1f;
    private float aspectY = 1f;
    private boolean fixAspectRatio;
    private Guidelines guidelines = Guidelines.ON_TOUCH;
    /** The crop window in the bitmap's pixels. */
    private final RectF cropRect = new RectF();
    private float lastX;
    private float lastY;
    private int dragEdge;
    private boolean touching;

    public CropImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(3f);
        // Black at alpha 0x99, about 60% opaque, for the area outside the window.
        maskPaint.setColor(0x99000000);
    }

    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        this.bitmap = bitmap;
        resetCropRect();
    }

    public void setAspectRatio(float aspectX, float aspectY, boolean fixAspectRatio) {
        this.aspectX = aspectX;
        this.aspectY = aspectY;
        this.fixAspectRatio = fixAspectRatio;
        resetCropRect();
    }

    public void setGuidelines(Guidelines guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    /** The crop window in the image's pixels. */
    public RectF getCropRect() {
        return new RectF(cropRect);
    }

    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        // Rounding and clamping keep the rectangle at least 1x1, as createBitmap requires.
        // Example: a 1000-wide bitmap with a window at left 400.4 and width 700 gives left 400 and
        // width min(600, 700) = 600.
        int left = Math.max(0, Math.round(cropRect.left));
        int top = Math.max(0, Math.round(cropRect.top));
        int width = Math.min(bitmap.getWidth() - left, Math.round(cropRect.width()));
        int height = Math.min(bitmap.getHeight() - top, Math.round(cropRect.height()));
        return Bitmap.createBitmap(bitmap, left, top, Math.max(1, width), Math.max(1, height));
    }

    /** The largest centred window of the aspect ratio, or the whole image when the ratio is free. */
    private void resetCropRect() {
        if (bitmap == null) {
            return;
        }
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        if (fixAspectRatio) {
            // Example: a 4:3 ratio on a 1000x1000 bitmap gives 1 > 1.333, which is false, so
            // height = 1000 / 1.333 = 750, and the window is 1000x750 at top 125.
            float ratio = aspectX / aspectY;
            if (width / height > ratio) {
                width = height * ratio;
            } else {
                height = width / ratio;
            }
        }
        float left = (bitmap.getWidth() - width) / 2f;
        float top = (bitmap.getHeight() - height) / 2f;
        cropRect.set(left, top, left + width, top + height);
        invalidate();
    }

    private float scale() {
        // Uses the smaller view-to-bitmap ratio, as FIT_CENTER does. For example, a 1080x1920 view
        // and a 2000x1000 bitmap give min(0.54, 1.92) = 0.54. Callers check the bitmap and the
        // width first, because a null bitmap throws and a zero width gives a scale of 0.
        return Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
    }

    private RectF viewRect() {
        float scale = scale();
        // dx and dy are the empty bands that FIT_CENTER leaves on each side; with the example
        // above, dy = (1920 - 540) / 2 = 690.
        float dx = (getWidth() - bitmap.getWidth() * scale) / 2f;
        float dy = (getHeight() - bitmap.getHeight() * scale) / 2f;
        return new RectF(dx + cropRect.left * scale, dy + cropRect.top * scale,
                dx + cropRect.right * scale, dy + cropRect.bottom * scale);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || getWidth() == 0) {
            return;
        }
        RectF window = viewRect();
        // Four bands cover the view outside the window without overlapping: full width above and
        // below, and on the left and right only between the window's top and bottom.
        canvas.drawRect(0, 0, getWidth(), window.top, maskPaint);
        canvas.drawRect(0, window.bottom, getWidth(), getHeight(), maskPaint);
        canvas.drawRect(0, window.top, window.left, window.bottom, maskPaint);
        canvas.drawRect(window.right, window.top, getWidth(), window.bottom, maskPaint);
        canvas.drawRect(window, framePaint);
        if (guidelines == Guidelines.ON || (guidelines == Guidelines.ON_TOUCH && touching)) {
            // Values i = 1 and i = 2 draw the two inner lines in each direction, which split the
            // window into thirds.
            for (int i = 1; i < 3; i++) {
                float x = window.left + window.width() * i / 3f;
                float y = window.top + window.height() * i / 3f;
                canvas.drawLine(x, window.top, x, window.bottom, framePaint);
                canvas.drawLine(window.left, y, window.right, y, framePaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || getWidth() == 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                // With a fixed ratio no edge can be grabbed, so every drag moves the whole window
                // and the ratio holds.
                dragEdge = fixAspectRatio ? 0 : edgeAt(viewRect(), event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // Screen movement since the last event, divided by scale, becomes movement in
                // bitmap pixels.
                drag((event.getX() - lastX) / scale(), (event.getY() - lastY) / scale());
                break;
            default:
                touching = false;
                break;
        }
        // lastX and lastY are updated on every event, including ACTION_DOWN, so the first move is
        // measured from the press.
        lastX = event.getX();
        lastY = event.getY();
        invalidate();
        return true;
    }

    /** 1 left, 2 top, 3 right, 4 bottom, 0 none (the window moves). */
    private static int edgeAt(RectF window, float x, float y) {
        // The checks run left, top, right, bottom, so near a corner the left or top edge wins.
        if (Math.abs(x - window.left) < EDGE_SLOP) return 1;
        if (Math.abs(y - window.top) < EDGE_SLOP) return 2;
        if (Math.abs(x - window.right) < EDGE_SLOP) return 3;
        if (Math.abs(y - window.bottom) < EDGE_SLOP) return 4;
        return 0;
    }

    private void drag(float dx, float dy) {
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        switch (dragEdge) {
            // Each edge stays at least 1 pixel from the opposite edge and within 0..w or 0..h.
            case 1: cropRect.left = Math.max(0, Math.min(cropRect.left + dx, cropRect.right - 1)); break;
            case 2: cropRect.top = Math.max(0, Math.min(cropRect.top + dy, cropRect.bottom - 1)); break;
            case 3: cropRect.right = Math.min(w, Math.max(cropRect.right + dx, cropRect.left + 1)); break;
            case 4: cropRect.bottom = Math.min(h, Math.max(cropRect.bottom + dy, cropRect.top + 1)); break;
            default:
                // The offset is clamped so the window stops at the bitmap's border and keeps its
                // size. Example: left 50 and dx -80 give max(-50, -80) = -50, so left becomes 0.
                cropRect.offset(Math.max(-cropRect.left, Math.min(dx, w - cropRect.right)),
                        Math.max(-cropRect.top, Math.min(dy, h - cropRect.bottom)));
                break;
        }
    }
}
