/*
 * Runs a CameraX face-capture flow for an activity. start() gets the camera provider
 * asynchronously, then builds an ML Kit face detector and a FaceProcessor, then binds preview,
 * still-capture and analysis use cases to the activity's lifecycle. The FaceProcessor handles
 * analysis frames on a single background thread and passes each frame's faces to onFacesDetected.
 * That method redraws the overlay and forwards the faces to the builder's callback. takePicture
 * saves a JPEG to the cache, re-encodes and compresses it, unbinds preview and analysis, and
 * returns a file Uri.
 */
package com.torvenor.kyc_ml.mlkit

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.util.Log
import android.util.Size
import androidx.appcompat.app.AppCompatActivity
import camerastandin.ImageAnalysis
import camerastandin.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import camerastandin.ProcessCameraProvider
import androidx.camera.view.PreviewView
import com.torvenor.kyc_ml.visionProcessor.utils.TorvenorGraphicOverlay
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import androidx.camera.core.AspectRatio
import androidx.camera.core.CameraSelector
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import graphic.FaceGraphic
import processor.FaceProcessor
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.google.mlkit.vision.face.Face
import compression.Compressor
import androidx.core.content.ContextCompat
import res.R

/**
 * Built only through Builder.build(), so every instance comes from a Builder's current field
 * values.
 */
class FaceCaptureManager private constructor(builder: Builder) {

    /**
     * May be null, in which case onFacesDetected returns null instead of the callback's result.
     */
    private val facesCallback = builder.onFaceDetected
    private var imageAnalysis: ImageAnalysis? = null
    private var activity : AppCompatActivity? = builder.activity
    /**
     * Stays null until the provider future completes on the main thread, and setupCamera and
     * bindUseCases return early while it is null.
     */
    var cameraProvider: ProcessCameraProvider? = null
        private set
    private var imageCapture: ImageCapture? = null
    private var preview: Preview? = null
    private var cameraSelector: CameraSelector? = null
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val detectionType = builder.detectionType
    /**
     * The !! throws NullPointerException during build() if the Builder has no camera id; the
     * overlay on the next line is handled the same way.
     */
    private val cameraId: Int = builder.cameraId!!
    private val graphicOverlay: TorvenorGraphicOverlay = builder.torvenorGraphicOverlay!!
    private val previewView = builder.previewView
    private val landmark = builder.landmark
    private val contourMode = builder.contourMode
    private val classificationMode = builder.classificationMode
    private val performanceMode = builder.performanceMode
    /**
     * Shared between takePicture's callback and saveSelectedPhoto; after a capture it is replaced
     * by the compressed file when compression succeeds.
     */
    private var photoFile:File? = null
    private var faceProcessor:FaceProcessor? = null
    /**
     * Assigned only in initFaceDetector, so reading it before the provider future completes throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var faceDetector: FaceDetector


    init {
        // The activity must be set before build(). A null live-port flag leaves the stored
        // preference unchanged.
        AppPreferences.putBooleanPreference(activity?.applicationContext!!, builder.isCameraLivePort, R.string.camera_live_port)
    }

    /**
     * Unbinding the previous capture and analysis use cases before creating new ones keeps
     * repeated calls from leaving stale use cases bound. Needs cameraSelector from setupCamera, or
     * the cameraSelector!! below throws.
     */
    private fun bindUseCases() {
        val cameraSelector = cameraSelector
        if (cameraProvider == null) {
            return
        }
        if (imageAnalysis != null) {
            cameraProvider!!.unbind(imageAnalysis)
        }
        if (imageCapture != null) {
            cameraProvider!!.unbind(imageCapture)
        }

        // Create tasks
        imageCapture = ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build()
        imageAnalysis = ImageAnalysis.Builder().build()
        var size: Size? = null
        var displayMetrics: DisplayMetrics? = null
        if (activity != null) {
            displayMetrics = activity?.resources?.displayMetrics
        }
        if (activity != null && displayMetrics != null) {
            size = Size(pxToDp(displayMetrics.widthPixels, activity), pxToDp(displayMetrics.heightPixels, activity))
        } else if (size == null) {
            size = Size(360, 480)
        }

        // 4:3 aspect ratio with automatic fallback
        val resolutionSelector = ResolutionSelector.Builder()
            .setAspectRatioStrategy(
                AspectRatioStrategy(AspectRatio.RATIO_4_3, AspectRatioStrategy.FALLBACK_RULE_AUTO)
            )
            .build()
        imageAnalysis = ImageAnalysis.Builder()
            .setResolutionSelector(resolutionSelector)
            .setBackpressureStrategy(androidx.camera.core.ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
        // On the start() path initFaceDetector creates faceProcessor before calling setupCamera,
        // so the analyzer is attached there.
        if (faceProcessor != null) {
            imageAnalysis!!.setAnalyzer(executor, faceProcessor!!)
        }

        // Add use cases
        cameraProvider?.bindToLifecycle(
            activity!!,
            cameraSelector!!,
            imageCapture!!,
            preview,
            imageAnalysis!!
        )
    }

    private fun setupCamera() {
        // cameraId is used directly as the lens-facing value; takePicture compares the same value
        // with LENS_FACING_FRONT to decide on mirroring.
        cameraSelector = CameraSelector.Builder().requireLensFacing(cameraId).build()
        if (cameraProvider == null) {
            return
        }
        // Removing the old preview before replacing it keeps only one preview bound.
        if (preview != null) {
            cameraProvider!!.unbind(preview)
        }
        preview = Preview.Builder().build()
        preview?.setSurfaceProvider(previewView?.surfaceProvider)
        bindUseCases()
    }

    /**
     * Divides pixels by densityDpi/160. For example, 1080 px at 420 dpi gives 1080 / 2.625 =
     * 411.4, truncated to 411.
     */
    private fun pxToDp(px: Int, context: Context?): Int {
        val density = (context?.resources?.displayMetrics?.densityDpi ?: 0).toFloat()
        val dp = px / (density / DisplayMetrics.DENSITY_DEFAULT)
        return dp.toInt()
    }

    fun start() {
        startCamera()
    }

    /**
     * Without an activity nothing starts. Otherwise the chain runs listener → initFaceDetector →
     * setupCamera → bindUseCases.
     */
    private fun startCamera() {
        val context = activity?.applicationContext ?: return
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)

        cameraProviderFuture.addListener({
            // The listener runs only after the future has completed, so get() returns at once on
            // the main thread.
            cameraProvider = cameraProviderFuture.get()
            initFaceDetector()
        }, ContextCompat.getMainExecutor(context))
    }



    fun stop() {
        // Only halts the processor; the use cases stay bound and the executor keeps running.
        faceProcessor?.stop()
    }

    /**
     * Stops analysis and ends the analysis thread; the manager does not start again afterwards.
     */
    fun release() {
        stop()
        executor.shutdown()
    }

    private fun initFaceDetector() {
        // Performance is fixed to FAST. Classification falls back to NONE when the builder gave no
        // mode.
        val options = FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
            .setClassificationMode(classificationMode ?: FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
            .build()

        faceDetector = FaceDetection.getClient(options)
        // The processor gets this class's two callbacks and the camera id, and reports results
        // through them from the analysis thread.
        faceProcessor = FaceProcessor(
            activity!!, graphicOverlay,
            faceDetector,
            ::onFacesDetected,
            ::onFaceCropped,
            cameraId
        )
        setupCamera()
    }

    private fun onFaceCropped(croppedBitmap: Bitmap) {

    }

    /**
     * Clears the overlay on every call, so old boxes disappear when a frame has no faces;
     * otherwise it adds one FaceGraphic per face. toList hands the callback its own copy of the
     * list.
     */
    private fun onFacesDetected(faceResultList: List<Face>): Unit? {
        graphicOverlay.apply {
            if (faceResultList.isEmpty()) {
                clearGraphics()
            } else {
                clearGraphics()
                faceResultList.forEach { face ->
                    val faceGraphic = FaceGraphic(graphicOverlay)
                    faceGraphic.also {
                        addGraphic(it)
                    }.updateFace(
                        face
                    )
                }
            }
        }
        return facesCallback?.invoke(faceResultList.toList())
    }

    /**
     * Files go under cacheDir/torvenor. createTempFile adds a unique suffix, so captures in the same
     * second don't collide. Returns null if the file cannot be created.
     */
    private fun createImageFile(): File? {
        var imageFile: File? = null
        try {
            // The name is "JPEG_" + timestamp + "_". createTempFile then appends its own unique
            // part and ".JPEG".
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
            val imageFileName = "JPEG_" + timeStamp + "_"
            val storageDir = File(activity?.cacheDir?.path + File.separator + "torvenor")
            // mkdir creates only the last level, which is enough because cacheDir already exists.
            if (!storageDir.exists()) storageDir.mkdir()
            imageFile = File.createTempFile(imageFileName, ".JPEG", storageDir)
        } catch (e: IOException) {
            // no file is returned when it cannot be created
        }
        return imageFile
    }

    fun takePicture(
        onImageCaptured: (Uri) -> Unit,
        onImageCapturedFailed: (String) -> Unit
    ) {
        photoFile = createImageFile()
        // Before the use cases are bound imageCapture is null; then nothing is captured and
        // neither callback runs.
        imageCapture?.let { imageCapture ->
            imageCapture.takePicture(
                ImageCapture.OutputFileOptions.Builder(photoFile!!).setMetadata(
                    ImageCapture.Metadata().apply {
                        // Marks front-camera output as mirrored horizontally, so the saved picture
                        // matches the mirrored preview.
                        isReversedHorizontal = cameraId == CameraSelector.LENS_FACING_FRONT
                    }
                ).build(),
                ContextCompat.getMainExecutor(activity?.applicationContext!!),
                object : ImageCapture.OnImageSavedCallback {
                    override fun onError(exc: ImageCaptureException) {
                        onImageCapturedFailed.invoke(exc.message.toString())
                    }

                    // The order is: re-encode the saved image into the same file, compress it,
                    // unbind preview and analysis so live display and detection stop, then report
                    // the Uri. The capture use case stays bound.
                    override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                        val savedUri = output.savedUri

                        if (savedUri != null) {
                            saveSelectedPhoto(savedUri)
                        } else {
                            Log.v("TAG", "onImageSaved: Failed to get image")
                            onImageCapturedFailed.invoke("Failed to get image")
                        }
                        try {
                            val compressedImageFile =
                                Compressor(activity?.applicationContext).compressToFile(photoFile)
                            // If compression throws, photoFile keeps the uncompressed capture, so
                            // the returned Uri still points to it.
                            photoFile = compressedImageFile
                        } catch (e: Exception) {
                            Log.e("Image_error", "compression not done")
                        }
                        val compressedUri = Uri.fromFile(photoFile)
                        cameraProvider!!.unbind(preview, imageAnalysis)
                        onImageCaptured.invoke(compressedUri!!)
                    }
                })
        }
    }

    /**
     * Decodes the Uri and rewrites photoFile as a quality-100 JPEG. The finally block closes the
     * stream even when decoding or writing fails, and IOExceptions are printed instead of passed
     * to the caller.
     */
    fun saveSelectedPhoto(selectedPhotoUri: Uri) {
        var outputStream: FileOutputStream? = null

        try {
            val bitmap = loadBitmap(selectedPhotoUri)
            outputStream = FileOutputStream(photoFile)
            bitmap?.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                outputStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Below API 28 it decodes through MediaStore. From 28 on it uses ImageDecoder with sample size
     * 1, which keeps full resolution, and requires a mutable bitmap.
     */
    private fun loadBitmap(uri: Uri): Bitmap? {
        val bitmap: Bitmap?
        bitmap = if (Build.VERSION.SDK_INT < 28) {
            MediaStore.Images.Media.getBitmap(activity?.contentResolver, uri)
        } else {
            val source = ImageDecoder.createSource(activity?.contentResolver!!, uri)
            ImageDecoder.decodeBitmap(source) { decoder, _, _ ->
                decoder.setTargetSampleSize(1)
                decoder.isMutableRequired = true
            }
        }
        return bitmap
    }

    /**
     * Each setter returns this for chaining. Fields without a setter can still be set through the
     * constructor or as properties. Activity, camera id and overlay must be set before build().
     */
    data class Builder(
        var detectionType: String? = null,
        var cameraId: Int? = null,
        var torvenorGraphicOverlay: TorvenorGraphicOverlay? = null,
        var previewView: PreviewView? = null,
        var landmark: Int? = null,
        var contourMode: Int? = null,
        var classificationMode: Int? = null,
        var performanceMode: Int? = null,
        var activity: AppCompatActivity? = null,
        var isCameraLivePort: Boolean? = null,
        var onFaceDetected: ((List<Face>) -> Unit)? = null
    ) {

        fun setDetectionType(detectionType: String): Builder {
            this.detectionType = detectionType
            return this
        }

        fun setCameraId(cameraId: Int): Builder {
            this.cameraId = cameraId
            return this
        }

        fun setPreviewView(previewView: PreviewView): Builder {
            this.previewView = previewView
            return this
        }

        fun setClassificationMode(classificationMode: Int): Builder {
            this.classificationMode = classificationMode
            return this
        }

        fun setCameraLivePort(cameraLivePort: Boolean): Builder {
            this.isCameraLivePort = cameraLivePort
            return this
        }

        fun setGraphicOverlay(torvenorGraphicOverlay: TorvenorGraphicOverlay): Builder {
            this.torvenorGraphicOverlay = torvenorGraphicOverlay
            return this
        }

        fun setActivity(activity: AppCompatActivity): Builder {
            this.activity = activity
            return this
        }

        fun setFaceDetectedCallback(faceDetectedCallback: (List<Face>) -> Unit): Builder {
            this.onFaceDetected = faceDetectedCallback
            return this
        }

        /**
         * Construction runs the manager's init, which writes the live-port preference through the
         * activity's context, so a missing activity throws here.
         */
        fun build(): FaceCaptureManager {
            return FaceCaptureManager(this)
        }
    }

    companion object
}
