// Stand-in for ML Kit's face detection (ML Kit is not served). It finds one "face" per frame: the
// box of the pixels that differ from the colour of the frame's top-left corner; a blank frame has
// none.
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;

public final class FaceDetection {
    private FaceDetection() {
    }

    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector() {
            private boolean closed;

            @Override
            public Task<List<Face>> process(InputImage image) {
                if (closed) {
                    return Tasks.forException(new IllegalStateException("detector closed"));
                }
                return Tasks.forResult(detect(image.getBitmapInternal()));
            }

            @Override
            public void close() {
                closed = true;
            }
        };
    }

    static List<Face> detect(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int border = pixels[0];
        int left = width, top = height, right = -1, bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (pixels[y * width + x] != border) {
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, x);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        List<Face> faces = new ArrayList<>();
        if (right >= 0) {
            faces.add(new Face(new Rect(left, top, right + 1, bottom + 1)));
        }
        return faces;
    }
}
