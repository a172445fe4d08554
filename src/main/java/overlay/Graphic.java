/*
 * Base class for items drawn on the overlay. Subclasses draw onto the canvas and use translateX
 * and translateY to map image coordinates to view coordinates with the overlay's scale factors.
 */
package overlay;

import android.graphics.Canvas;

import com.torvenor.kyc_ml.visionProcessor.utils.TorvenorGraphicOverlay;

/** One item drawn on a TorvenorGraphicOverlay, in the analysed image's coordinates. */
public abstract class Graphic {
    private final TorvenorGraphicOverlay overlay;

    protected Graphic(TorvenorGraphicOverlay overlay) {
        this.overlay = overlay;
    }

    public abstract void draw(Canvas canvas);

    /**
     * This only scales and adds no offset. For example, x 100 with a width factor of 1.5 gives
     * 150.
     */
    protected float translateX(float x) {
        return x * overlay.getWidthScaleFactor();
    }

    protected float translateY(float y) {
        return y * overlay.getHeightScaleFactor();
    }

    protected void postInvalidate() {
        overlay.postInvalidate();
    }
}
