// Stand-in for CameraX's ImageCapture on the stand-in camera (CameraStandIn): a picture is the last
// frame that the lens saw, saved as a JPEG into the given file (mirrored when the metadata asks).
package camerastandin

import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import androidx.camera.core.ImageCaptureException
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executor

class ImageCapture private constructor() {

    fun takePicture(outputFileOptions: OutputFileOptions, executor: Executor, imageSavedCallback: OnImageSavedCallback) {
        // Unlike CameraX, which captures a new image, the picture is whatever frame was last
        // passed to CameraStandIn.show when this is called; if no frame has been shown yet, the
        // call fails as if unbound.
        val frame = CameraStandIn.lastFrame
        executor.execute {
            if (!CameraStandIn.isBound(this) || frame == null) {
                imageSavedCallback.onError(ImageCaptureException(
                    androidx.camera.core.ImageCapture.ERROR_INVALID_CAMERA, "Not bound to a valid Camera", null))
                return@execute
            }
            try {
                val mirror = Matrix().apply { if (outputFileOptions.metadata.isReversedHorizontal) setScale(-1f, 1f) }
                val picture = Bitmap.createBitmap(frame, 0, 0, frame.width, frame.height, mirror, false)
                FileOutputStream(outputFileOptions.file).use { picture.compress(Bitmap.CompressFormat.JPEG, 95, it) }
                imageSavedCallback.onImageSaved(OutputFileResults(Uri.fromFile(outputFileOptions.file)))
            } catch (e: Exception) {
                imageSavedCallback.onError(ImageCaptureException(
                    androidx.camera.core.ImageCapture.ERROR_FILE_IO, e.message ?: "Cannot save the picture", e))
            }
        }
    }

    class Builder {
        fun setCaptureMode(captureMode: Int) = this
        fun build() = ImageCapture()
    }

    class Metadata {
        var isReversedHorizontal = false
    }

    class OutputFileOptions private constructor(val file: File, val metadata: Metadata) {
        class Builder(private val file: File) {
            private var metadata = Metadata()
            fun setMetadata(metadata: Metadata) = apply { this.metadata = metadata }
            fun build() = OutputFileOptions(file, metadata)
        }
    }

    class OutputFileResults(val savedUri: Uri?)

    interface OnImageSavedCallback {
        fun onImageSaved(output: OutputFileResults)
        fun onError(exc: ImageCaptureException)
    }

    companion object {
        const val CAPTURE_MODE_MINIMIZE_LATENCY = androidx.camera.core.ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY
    }
}
