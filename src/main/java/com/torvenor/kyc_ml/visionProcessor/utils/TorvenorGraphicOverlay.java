package com.torvenor.kyc_ml.visionProcessor.utils;

import overlay.Graphic;

import androidx.core.util.Preconditions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A view which renders a series of custom graphics to be overlaid on top of an associated preview
 * (i.e., the camera preview). The creator can add graphics objects and clear them, triggering the
 * appropriate drawing and invalidation within the view.
 *
 * <p>Supports scaling and mirroring of the graphics relative to the image size. The idea is that
 * detection items are expressed in terms of an image size, but need to be scaled up to the full
 * view size, and optionally mirrored.
 */
public final class TorvenorGraphicOverlay extends View {
    /**
     * Guards the graphics set and the image fields. onDraw holds it while drawing, so add and
     * clear from other threads wait for the frame.
     */
    private final Object lock = new Object();
    private int imageWidth;

    private int imageHeight;
    // The factor of overlay View size to image size. Anything in the image coordinates need
    // to be scaled by this amount to fit the screen area.
    private float widthScaleFactor = 1.0F;

    private float heightScaleFactor = 1.0F;

    private int facing;
    /**
     * Insertion-ordered set: later graphics draw over earlier ones, and an equal graphic added
     * twice is drawn once.
     */
    private Set<Graphic> graphics;

    private final Matrix transformMatrix = new Matrix();
    private boolean needsUpdate = true;
    private float offsetX = 0f;
    private float offsetY = 0f;
    private boolean mirrored = false;

    public final int getFacing() {
        return this.facing;
    }

    public final void setFacing(int facing) {
        this.facing = facing;
    }

    public final float getHeightScaleFactor() {
        return this.heightScaleFactor;
    }

    public final void setHeightScaleFactor(float heightScaleFactor) {
        this.heightScaleFactor = heightScaleFactor;
    }

    public final float getWidthScaleFactor() {
        return this.widthScaleFactor;
    }

    public final void setWidthScaleFactor(float widthScaleFactor) {
        this.widthScaleFactor = widthScaleFactor;
    }

    public TorvenorGraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.graphics = new LinkedHashSet<>();
    }

    /**
     * Updates the transformation matrix when necessary.
     */
    private void updateTransformationMatrix() {
        // Skips when nothing changed or no image size is known yet, so the aspect division below
        // never divides by a zero image height.
        if (!needsUpdate || imageWidth <= 0 || imageHeight <= 0) return;
        float viewAspect = (float)getWidth() / (float)getHeight();
        float imageAspect = (float)imageWidth / (float)imageHeight;
        float scale;
        offsetX = 0f;
        offsetY = 0f;
        // Uniform scale to fill the view, cropping the overflow and centring it. For a 1080x1920
        // view (0.5625) and a 480x640 image (0.75): scale 1920/640 = 3.0, offsetX = (1920*0.75 -
        // 1080)/2 = 180.
        if (viewAspect > imageAspect) {
            scale = (float)getWidth() / (float)imageWidth;
            offsetY = (float)((getWidth() / imageAspect - getHeight()) / 2);
        } else {
            scale = (float)getHeight() / (float)imageHeight;
            offsetX = (float)((getHeight() * imageAspect - getWidth()) / 2);
        }
        transformMatrix.reset();
        // Graphics come already scaled by the per-axis factors; this turns them into the uniform
        // scale.
        transformMatrix.setScale(scale / widthScaleFactor, scale / heightScaleFactor);
        // The translate comes after the scale, so offsets are in view pixels, not image pixels.
        transformMatrix.postTranslate(-offsetX, -offsetY);
        if (mirrored) {
            // Mirrors about the view centre after the crop shift, so the mirrored result covers
            // the same view area.
            transformMatrix.postScale(-1f, 1f, getWidth()/2f, getHeight()/2f);
        }
        // Only setImageDimensions and setImageInfo set this flag again.
        needsUpdate = false;
    }

    /**
     * Adds a graphic to the overlay.
     */
    public final void addGraphic(Graphic graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
        // Posted outside the lock; postInvalidate may be called from a non-UI thread.
        postInvalidate();
    }

    /**
     * Removes all graphics from the overlay.
     */
    public final void clearGraphics() {
        synchronized (this.lock) {
            graphics.clear();
        }
        postInvalidate();
    }

    /**
     * Requests no redraw; the values are read on the next draw.
     */
    public final void setImageInfo(int imageWidth, int imageHeight, int facing) {
        synchronized (this.lock) {
            this.imageWidth = imageWidth;
            this.imageHeight = imageHeight;
            this.facing = facing;
            this.needsUpdate = true;
        }
    }

    public final void setImageDimensions(int width, int height, boolean isMirrored) {

        // Checked before taking the lock, so a rejected size leaves the current state unchanged.
        Preconditions.checkArgument(width > 0, "image width must be positive");
        Preconditions.checkArgument(height > 0, "image height must be positive");
        synchronized (lock) {
            this.imageWidth = width;
            this.imageHeight = height;
            this.mirrored = isMirrored;
            this.needsUpdate = true;
        }
        postInvalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            if (imageWidth != 0 && imageHeight != 0) {
                // Per-axis factors, recomputed each frame to follow the current view size; a zero
                // image size keeps the last values.
                widthScaleFactor = (float) getWidth() / (float) imageWidth;
                heightScaleFactor = (float) getHeight() / (float) imageHeight;
            }
            // Update transformation matrix if needed
            updateTransformationMatrix();
            canvas.save();
            canvas.concat(transformMatrix);
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
            canvas.restore();
        }
    }
}
