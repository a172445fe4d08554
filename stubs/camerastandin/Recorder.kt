// Stand-in for CameraX's Recorder, VideoCapture, PendingRecording, Recording and VideoRecordEvent on
// the stand-in camera (CameraStandIn): a recording starts at once and, when stopped, writes the
// clip that the run gave the camera into the MediaStore output and reports its URI.
package camerastandin

import android.content.Context
import android.net.Uri
import android.util.Range
import androidx.camera.video.MediaStoreOutputOptions
import androidx.camera.video.QualitySelector
import androidx.core.util.Consumer
import java.io.IOException
import java.util.concurrent.Executor

class Recorder private constructor() {

    fun prepareRecording(context: Context, outputOptions: MediaStoreOutputOptions) = PendingRecording(outputOptions)

    class Builder {
        fun setQualitySelector(qualitySelector: QualitySelector) = this
        fun build() = Recorder()
    }
}

class VideoCapture<T> private constructor(val output: T) {
    class Builder<T>(private val output: T) {
        fun setTargetFrameRate(targetFrameRate: Range<Int>) = this
        fun setMirrorMode(mirrorMode: Int) = this
        fun build() = VideoCapture(output)
    }
}

class PendingRecording internal constructor(private val outputOptions: MediaStoreOutputOptions) {
    fun withAudioEnabled() = this

    fun start(listenerExecutor: Executor, listener: Consumer<VideoRecordEvent>): Recording {
        listenerExecutor.execute { listener.accept(VideoRecordEvent.Start()) }
        return Recording(outputOptions, listenerExecutor, listener)
    }
}

class Recording internal constructor(
    private val outputOptions: MediaStoreOutputOptions,
    private val listenerExecutor: Executor,
    private val listener: Consumer<VideoRecordEvent>
) {
    private var stopped = false

    fun stop() {
        if (stopped) return
        stopped = true
        val event = try {
            // Unlike CameraX, which records what the camera sees between start and stop, this
            // copies whichever file CameraStandIn.clip holds at the moment stop is called; a
            // missing clip ends in a Finalize whose cause is the IOException.
            val clip = CameraStandIn.clip ?: throw IOException("No valid data was recorded")
            val uri = outputOptions.contentResolver.insert(outputOptions.collectionUri, outputOptions.contentValues)
                ?: throw IOException("Cannot create the MediaStore entry")
            outputOptions.contentResolver.openOutputStream(uri)!!.use { out -> clip.inputStream().use { it.copyTo(out) } }
            VideoRecordEvent.Finalize(VideoRecordEvent.OutputResults(uri), null)
        } catch (e: IOException) {
            VideoRecordEvent.Finalize(VideoRecordEvent.OutputResults(Uri.EMPTY), e)
        }
        listenerExecutor.execute { listener.accept(event) }
    }

    fun close() = stop()
}

sealed class VideoRecordEvent {
    class Start internal constructor() : VideoRecordEvent()

    class Finalize internal constructor(val outputResults: OutputResults, val cause: Throwable?) : VideoRecordEvent() {
        fun hasError() = cause != null
    }

    class OutputResults(val outputUri: Uri)
}
