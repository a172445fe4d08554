// Stand-in for CameraX's ImageAnalysis on the stand-in camera (CameraStandIn): hands each frame
// that the lens sees, as an RGBA ImageProxy, to CameraX's own Analyzer on its executor. A frame
// that comes while the analyzer still holds the last one is dropped, as CameraX drops it.
package camerastandin

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.PixelFormat
import android.graphics.Rect
import android.media.Image
import android.os.SystemClock
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.ImmutableImageInfo
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.resolutionselector.ResolutionSelector
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class ImageAnalysis private constructor() {
    private var executor: Executor? = null
    private var analyzer: androidx.camera.core.ImageAnalysis.Analyzer? = null
    private val busy = AtomicBoolean(false)

    fun setAnalyzer(executor: Executor, analyzer: androidx.camera.core.ImageAnalysis.Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    /** Runs the analyzer on [frame] and waits until it has taken the frame. */
    internal fun analyze(frame: Bitmap) {
        val analyzer = analyzer ?: return
        if (!busy.compareAndSet(false, true)) return
        val taken = CountDownLatch(1)
        executor!!.execute {
            try {
                analyzer.analyze(Frame(frame) { busy.set(false) })
            } finally {
                taken.countDown()
            }
        }
        taken.await(10, TimeUnit.SECONDS)
    }

    private class Frame(private val bitmap: Bitmap, private val onClose: () -> Unit) : ImageProxy {
        private var cropRect = Rect(0, 0, bitmap.width, bitmap.height)
        private val info = ImmutableImageInfo.create(
            TagBundle.emptyBundle(), SystemClock.elapsedRealtimeNanos(), 0, Matrix(), 0
        )

        override fun close() = onClose()
        override fun getCropRect() = cropRect
        override fun setCropRect(rect: Rect?) {
            cropRect = rect ?: Rect(0, 0, bitmap.width, bitmap.height)
        }
        override fun getFormat() = PixelFormat.RGBA_8888
        override fun getHeight() = bitmap.height
        override fun getWidth() = bitmap.width
        override fun getImageInfo(): ImageInfo = info
        override fun getImage(): Image? = null
        override fun toBitmap(): Bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false)
        override fun getPlanes(): Array<ImageProxy.PlaneProxy> {
            val pixels = ByteBuffer.allocate(bitmap.byteCount)
            bitmap.copyPixelsToBuffer(pixels)
            pixels.rewind()
            return arrayOf(object : ImageProxy.PlaneProxy {
                override fun getRowStride() = bitmap.rowBytes
                override fun getPixelStride() = 4
                override fun getBuffer() = pixels
            })
        }
    }

    class Builder {
        /**
         * The selector is ignored, so each frame keeps the size of the bitmap that was shown,
         * whereas CameraX picks a resolution with it.
         */
        fun setResolutionSelector(resolutionSelector: ResolutionSelector) = this
        fun setBackpressureStrategy(strategy: Int) = this
        /**
         * The format is ignored, so every frame is RGBA_8888 with one plane, whereas CameraX gives
         * YUV_420_888 with three planes unless RGBA is requested.
         */
        fun setOutputImageFormat(outputImageFormat: Int) = this
        fun build() = ImageAnalysis()
    }

    companion object {
        const val OUTPUT_IMAGE_FORMAT_RGBA_8888 = androidx.camera.core.ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888
    }
}
