/*
 * Draws the latest face's bounding box as a green outline on the overlay. updateFace swaps in a
 * new face, and draw reads whichever face is current.
 */
package graphic;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.google.mlkit.vision.face.Face;
import com.torvenor.kyc_ml.visionProcessor.utils.TorvenorGraphicOverlay;

import overlay.Graphic;

/** Draws a detected face's box. */
public final class FaceGraphic extends Graphic {
    private final Paint boxPaint = new Paint();
    /**
     * The field is volatile because updateFace and draw may run on different threads. draw copies
     * it once, so its null check and its use see the same face.
     */
    private volatile Face face;

    public FaceGraphic(TorvenorGraphicOverlay overlay) {
        super(overlay);
        boxPaint.setColor(Color.GREEN);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(4f);
    }

    public void updateFace(Face face) {
        this.face = face;
        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        Face current = face;
        if (current == null) {
            return;
        }
        Rect box = current.getBoundingBox();
        float x1 = translateX(box.left);
        float x2 = translateX(box.right);
        // min and max keep left below right even when translateX reverses their order; the y
        // values keep their order.
        canvas.drawRect(Math.min(x1, x2), translateY(box.top), Math.max(x1, x2), translateY(box.bottom), boxPaint);
    }
}
