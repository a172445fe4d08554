/*
 * A CameraX analyzer. Each frame becomes a bitmap, sets the overlay's image size and front-lens
 * mirroring, and is sent to the ML Kit detector from the UI thread. The frame is closed only when
 * detection completes, on success or failure, so a frame stays open across the whole detection.
 * After stop(), new frames close at once and results still pending are dropped. release also
 * closes the detector.
 */
package processor

import android.app.Activity
import android.graphics.Bitmap
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetector
import com.torvenor.kyc_ml.visionProcessor.utils.TorvenorGraphicOverlay

/**
 * Runs face detection on each analysis frame and hands the faces, on the main thread, to
 * onFacesDetected; the first face's pixels go to onFaceCropped. Frames after stop() are skipped.
 */
class FaceProcessor(
    private val activity: Activity,
    private val graphicOverlay: TorvenorGraphicOverlay,
    private val faceDetector: FaceDetector,
    private val onFacesDetected: (List<Face>) -> Unit?,
    private val onFaceCropped: (Bitmap) -> Unit,
    private val lensFacing: Int
) : ImageAnalysis.Analyzer {

    /**
     * Volatile because analyze runs on the analyzer's thread, while stop and the listeners run on
     * others.
     */
    @Volatile
    private var stopped = false

    override fun analyze(image: ImageProxy) {
        if (stopped) {
            // Closing the frame here keeps the camera delivering frames after stop.
            image.close()
            return
        }
        val bitmap = image.toBitmap()
        graphicOverlay.setImageDimensions(
            bitmap.width, bitmap.height, lensFacing == CameraSelector.LENS_FACING_FRONT
        )
        activity.runOnUiThread {
            faceDetector.process(InputImage.fromBitmap(bitmap, image.imageInfo.rotationDegrees))
                .addOnSuccessListener { faces ->
                    if (!stopped) {
                        // Only the first face is cropped, and a box with zero width or height is
                        // skipped.
                        faces.firstOrNull()?.boundingBox?.let { box ->
                            if (box.width() > 0 && box.height() > 0) {
                                onFaceCropped(
                                    Bitmap.createBitmap(bitmap, box.left, box.top, box.width(), box.height())
                                )
                            }
                        }
                        // This is called even with an empty list when no face is found.
                        onFacesDetected(faces)
                    }
                }
                .addOnCompleteListener { image.close() }
        }
    }

    fun stop() {
        stopped = true
    }

    fun release() {
        stop()
        faceDetector.close()
    }
}
