/*
 * Runs a front-camera video capture step: it asks for camera and microphone access through a
 * separate activity, then binds a preview, a face-detection analyzer and an HD video recorder to
 * this fragment's lifecycle. Face results from FaceProcessor drive the layout, revealing the
 * record button, OTP area and instructions once a face first appears, and hiding the active button
 * while none is seen. A recording runs until the user stops it or the chronometer reaches the
 * configured limit; its MediaStore URI then goes to the shared view model and the screen switches
 * to the preview fragment. Back presses and a double-tapped restart button stop the recording and
 * arm a restart, so finalization rebuilds the camera instead of moving on. Errors and refused
 * permissions end the host activity with a result bundle.
 */
package com.torvenor.kyc_ml.video

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.util.Log
import android.util.Range
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Chronometer
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import camerastandin.ImageAnalysis
import androidx.camera.core.MirrorMode
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import camerastandin.ProcessCameraProvider
import androidx.camera.video.MediaStoreOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import camerastandin.Recorder
import camerastandin.Recording
import camerastandin.VideoCapture
import camerastandin.VideoRecordEvent
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import animation.InstructionAnimator
import com.torvenor.torvenor_permissions.PermissionsActivity
import com.torvenor.kyc_ml.MlCameraActivity
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import databinding.VideoFragmentBinding
import `in`.torvenor.sdk.gateway.enums.TorvenorErrorCode
import `in`.torvenor.sdk.gateway.enums.ModuleType
import `in`.torvenor.sdk.gateway.ui.BaseFragment
import processor.FaceProcessor
import kycmlres.LayoutIds
import kycmlres.ViewIds
import utils.MainThreadExecutor
import viewmodel.MlCameraWorkFlowViewModel
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Shares MlCameraWorkFlowViewModel with the host activity, since it is obtained from the
 * activity's ViewModelProvider; the view model both supplies the camera config and receives the
 * recorded URI.
 */
class TorvenorVideoFragment : BaseFragment(LayoutIds.torvenorVideoFragment) {
    companion object

    /**
     * Single background thread on which FaceProcessor analyzes frames, so frames are handled one
     * at a time off the main thread; it is shut down in onDestroy.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Registered in a property initializer so the launcher exists before the fragment is started,
     * as the Activity Result API requires; results go to onPermissionResult.
     */
    private val permissionLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
            ::onPermissionResult
        )

    // maximum video duration, default is set to 10 seconds
    private var maxDurationSeconds: Int = 10

    // abstracted camera lifecycle to start or stop video capture
    private var recording: Recording? = null

    // recording state
    private var recordingActive: Boolean = false

    // recording restart state
    private var restartArmed: Boolean = false

    // camera busy state
    private var cameraBusy: Boolean = false

    // indicates whether a face was detected or not
    private var facesFound: Boolean = false

    // indicates whether the no-face toast was shown since a face was last seen
    private var noFaceToastShown: Boolean = false

    /**
     * Replaced on every toggleRecording call; only its file name is used, as the MediaStore
     * display name.
     */
    private var outputFile: File? = null

    /**
     * Filled by updateTitles from the camera config.
     */
    private var titleText: String? = null
    private var subTitleText: String? = null

    private lateinit var videoFragmentBinding: VideoFragmentBinding

    /**
     * Front-lens selector built in setupCamera; bindUseCases binds nothing while it is null.
     */
    private var cameraSelector: CameraSelector? = null

    private var onBackPressedCallback: OnBackPressedCallback? = null

    /**
     * Set once the provider future completes; setupCamera returns early while it is null, so
     * nothing is bound before permission is granted and the provider is ready.
     */
    private var cameraProvider: ProcessCameraProvider? = null

    /**
     * These three are rebuilt together by setupCamera, nulled by releaseProcessors and bound
     * together by bindUseCases.
     */
    private var previewUseCase: Preview? = null
    private var imageAnalyzerUseCase: ImageAnalysis? = null
    private var videoCaptureUseCase: VideoCapture<Recorder>? = null

    private lateinit var mlCameraWorkFlowViewModel: MlCameraWorkFlowViewModel
    private lateinit var faceDetector: FaceDetector
    /**
     * Recreated on every setupCamera call after the previous instance is released, so the analyzer
     * always points at the newest processor.
     */
    private var faceProcessor: FaceProcessor? = null

    private lateinit var mActivity: AppCompatActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast requires the host to be MlCameraActivity; any other host makes it throw
        // ClassCastException.
        mActivity = (requireActivity() as MlCameraActivity)
        // user pressed back
        onBackPressedCallback = object : OnBackPressedCallback(true) {
            // Stops any recording and arms a restart. If a recording was running, recordingActive
            // is still true here, so the activity stays open and the Finalize event rebuilds the
            // camera; a later back press, after Finalize has cleared recordingActive, ends the
            // activity with code 1002.
            override fun handleOnBackPressed() {
                isEnabled = true
                resetRecording()
                restartArmed = true
                if (!recordingActive) {
                    setResultAndFinish(
                        1002,
                        "User cancelled video capture",
                        1002,
                        ""
                    )
                }
            }
        }

        // Registered with this fragment as lifecycle owner, so the callback only intercepts back
        // presses while the fragment is started and is dropped when it is destroyed.
        mActivity.onBackPressedDispatcher.addCallback(
            this,
            onBackPressedCallback!!
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Fetched first because every helper called below reads the camera config from it.
        mlCameraWorkFlowViewModel =
            ViewModelProvider(mActivity)[MlCameraWorkFlowViewModel::class.java]
        videoFragmentBinding = VideoFragmentBinding.inflate(inflater, container, false)
        // The permission screen is launched before the views are set up; the camera only starts
        // from onPermissionResult. updateOtpState runs before setupViews, which hides otpLayout
        // again whatever the OTP mode.
        requestPermissions()
        updateOtpState()
        setupViews()
        updateTitles()
        return videoFragmentBinding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        executor.shutdown()
    }

    private fun onRecordingTick(chronometer: Chronometer) {
        val elapsedMillis: Long = SystemClock.elapsedRealtime() - chronometer.base
        val seconds = TimeUnit.MILLISECONDS.toSeconds(elapsedMillis)
        // Elapsed time is measured from the base set in startRecordingTimer. With a 10-second
        // limit, a tick at 10,000 ms gives 10 seconds, and toggleRecording takes its stop path
        // because recordingActive is true by then.
        if (seconds >= maxDurationSeconds) {
            toggleRecording()
        }
    }

    private fun showToast(message: String) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
    }

    private fun startCamera() {
        // The provider arrives asynchronously; the listener runs on the main executor, the thread
        // on which use cases are bound.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())

        cameraProviderFuture.addListener({
            onCameraProviderReady(cameraProviderFuture)
        }, ContextCompat.getMainExecutor(requireContext()))
    }

    private fun onCameraProviderReady(
        cameraProviderFuture: ListenableFuture<ProcessCameraProvider>
    ) {
        // get() does not wait here, because the listener only runs after the future has completed.
        this.cameraProvider = cameraProviderFuture.get()
        setupCamera()
    }

    private fun hideRecordingViews() {
        videoFragmentBinding.recordingChronometer.visibility = View.GONE
        videoFragmentBinding.durationText.visibility = View.GONE
        // Stopping is needed in addition to hiding, since a hidden chronometer keeps ticking and
        // would keep calling onRecordingTick.
        videoFragmentBinding.recordingChronometer.stop()
    }


    /**
     * Shared by the stop, restart and back paths. recording.stop() leads to a later Finalize
     * event, where onRecordEvent decides whether to rebuild the camera or open the preview. The
     * recording field keeps its reference, and exceptions are only printed, so a failing step
     * leaves the remaining UI steps undone.
     */
    private fun resetRecording() {
        try {
            recording?.stop()
            releaseProcessors()
            hideRecordingViews()
            videoFragmentBinding.recordButton.isEnabled = true
            videoFragmentBinding.recordButton.alpha = 1f

            videoFragmentBinding.recordButton.visibility = View.VISIBLE
            videoFragmentBinding.restartButton.visibility = View.GONE
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Dropping the use case references makes the next setupCamera build fresh ones; the instances
     * already bound stay bound until unbindAll runs in bindUseCases.
     */
    private fun releaseProcessors() {
        faceProcessor?.release()
        imageAnalyzerUseCase = null
        previewUseCase = null
        videoCaptureUseCase = null
    }

    /**
     * Divides pixels by the density scale, densityDpi / 160. For 1080 px at 480 dpi the scale is
     * 3, giving 360. Both callers pass the activity, so the context is never null here.
     */
    private fun pxToDp(px: Int, context: Context?): Int {
        return (px / ((context?.resources?.displayMetrics?.densityDpi ?: 0)
            / DisplayMetrics.DENSITY_DEFAULT.toFloat())).toInt()
    }

    /**
     * Events are delivered on the MainThreadExecutor passed in toggleRecording, so views can be
     * changed directly. Event types other than Start and Finalize are ignored.
     */
    private fun onRecordEvent(event: VideoRecordEvent) {
        when (event) {
            is VideoRecordEvent.Start -> {
                // Start confirms the recording: the record button is replaced by the restart
                // button.
                recordingActive = true

                videoFragmentBinding.restartButton.visibility =
                    View.VISIBLE
                videoFragmentBinding.restartButton.isEnabled = true

                videoFragmentBinding.recordButton.visibility = View.GONE
            }

            is VideoRecordEvent.Finalize -> {
                recordingActive = false

                // On success both use case pairs are unbound before deciding where to go next.
                if (!event.hasError()) {
                    // mediastore uri
                    val savedUri = event.outputResults.outputUri

                    cameraProvider?.unbind(
                        previewUseCase,
                        videoCaptureUseCase
                    )

                    cameraProvider?.unbind(
                        previewUseCase,
                        imageAnalyzerUseCase
                    )

                    // continue to video preview
                    if (restartArmed || cameraBusy) {
                        // The flag is set only by the back and restart paths, so the camera is
                        // rebound rather than leaving the screen. Clearing it first keeps the next
                        // normal stop from being treated as a restart.
                        restartArmed = false
                        setupCamera()
                    } else {
                        // The URI is handed to the activity-scoped view model, and then this
                        // fragment is replaced in the activity's container.
                        mlCameraWorkFlowViewModel.setOutputUri(savedUri)

                        // Replace the content on the screen
                        mActivity.supportFragmentManager
                            .beginTransaction()
                            .replace(
                                ViewIds.fragmentContainer,
                                TorvenorVideoPreviewFragment()
                            )
                            .commit()
                    }
                } else {
                    // Error path: the recording is closed and dropped, and the activity finishes
                    // with 1002 as both result and error code. When there is no cause, the message
                    // becomes the string "null" through toString.
                    recording?.close()
                    recording = null

                    val cause = event.cause
                    setResultAndFinish(
                        1002,
                        cause?.message.toString(),
                        1002,
                        ""
                    )

                    cause?.printStackTrace()
                }
            }

            else -> {}
        }
    }

    /**
     * result serves both as the activity result code and as response_code in the bundle. In the
     * permission path, failingUrl carries the permissions string returned by PermissionsActivity.
     */
    private fun setResultAndFinish(result: Int, message: String, errorCode: Int, failingUrl: String?) {
        val resultIntent = Intent()
        resultIntent.putExtra(
            "module",
            ModuleType.KYC_ML.toString()
        )

        // the tracked event is looked up for the state entries, which are sent empty
        val bundle = bundleOf(
            "document_id" to "",
            "message" to message,
            "last_state" to mlCameraWorkFlowViewModel.getCurrentState().let { null },
            "screen_name" to mlCameraWorkFlowViewModel.getCurrentState().let { null },
            "step" to mlCameraWorkFlowViewModel.getCurrentState().let { null },
            "response_code" to result,
            "permissions" to emptyList<String>(),
            "error_code" to errorCode,
            "failing_url" to failingUrl
        )

        resultIntent.putExtra("bundle", bundle)

        // The result is set before finish so that it is delivered to the caller.
        mActivity.setResult(result, resultIntent)
        mActivity.finish()
    }

    /**
     * Creates a temp .mp4 under cache/torvenor. The prefix is a timestamp to the second plus an
     * underscore, and createTempFile appends a unique part, so two calls within one second still
     * get distinct names. mkdir only creates the last level, which works because cacheDir exists.
     * An IOException yields null.
     */
    private fun createOutputFile(): File? {
        return try {
            val timeStamp: String =
                SimpleDateFormat("yyyyMMdd_HHmmss").format(Date()) + "_"
            val outputDirectory = File(
                mActivity.cacheDir.path + File.separator + "torvenor"
            )
            if (!outputDirectory.exists()) {
                outputDirectory.mkdir()
            }
            File.createTempFile(
                timeStamp, ".mp4",
                outputDirectory
            )
        } catch (e: IOException) {
            null
        }
    }

    // face detection setup
    private fun initFaceProcessor() {
        // Real-time detection
        val realTimeOpts = FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
            .build()

        // Fast mode favours detection speed over accuracy, matching per-frame use during preview.
        faceDetector = FaceDetection.getClient(realTimeOpts)

        // The processor becomes the ImageAnalysis analyzer. It reports results through
        // onFacesDetected and onFaceCropped and receives the overlay and the front lens facing.
        faceProcessor = FaceProcessor(
            activity = requireActivity(),
            graphicOverlay = videoFragmentBinding.mlCameraGraphicOverlay,
            faceDetector = faceDetector,
            onFacesDetected = ::onFacesDetected,
            onFaceCropped = ::onFaceCropped,
            lensFacing = CameraSelector.LENS_FACING_FRONT
        )
    }

    /**
     * Called once the provider is ready and again after a restart's Finalize; it rebuilds the
     * processor and all three use cases every time.
     */
    private fun setupCamera() {
        cameraSelector =
            CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_FRONT).build()

        // Returning before anything is built means no use case exists until the provider does.
        val provider = cameraProvider ?: return

        previewUseCase?.let {
            provider.unbind(it)
        }

        faceProcessor?.release()
        initFaceProcessor()

        val preview = Preview.Builder().build().apply {
            setSurfaceProvider(videoFragmentBinding.previewView.surfaceProvider)
        }
        previewUseCase = preview

        // Image analysis use case
        val metrics = mActivity.resources.displayMetrics
        // The resolution target is the screen size in dp, not pixels: 1080x2400 px at 480 dpi asks
        // for 360x800. FALLBACK_RULE_CLOSEST_LOWER takes the closest smaller supported size when
        // that exact size is unavailable.
        val size = Size(
            pxToDp(
                metrics.widthPixels,
                requireActivity()
            ),
            pxToDp(
                metrics.heightPixels,
                requireActivity()
            )
        )

        // Frames are delivered as RGBA_8888, the format FaceProcessor receives.
        val analysis = ImageAnalysis.Builder()
            .setResolutionSelector(
                ResolutionSelector.Builder()
                    .setResolutionStrategy(
                        ResolutionStrategy(
                            size,
                            ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER
                        )
                    )
                    .build()
            )
            .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
            .build()

        // The analyzer runs on the single-thread executor, not the main thread.
        faceProcessor?.let { analysis.setAnalyzer(executor, it) }
        imageAnalyzerUseCase = analysis

        // video use case
        // limiting video quality to use less resources
        val recorder = Recorder.Builder()
            .setQualitySelector(
                QualitySelector.from(
                    Quality.HD
                )
            ).build()

        // The frame rate is kept within 24–60, and the output is mirrored only for the front lens,
        // which bindUseCases selects.
        videoCaptureUseCase = VideoCapture.Builder(recorder)
            .setTargetFrameRate(Range(24, 60))
            .setMirrorMode(MirrorMode.MIRROR_MODE_ON_FRONT_ONLY)
            .build()

        // Binds the freshly built set, replacing anything bound before.
        bindUseCases()
    }

    private fun bindUseCases() {
        try {
            // unbindAll clears use cases left from a previous setupCamera before the new set is
            // bound. Binding to this fragment ties the camera to its lifecycle. A failure is only
            // logged, leaving the camera unbound.
            cameraProvider?.unbindAll()
            cameraSelector?.let { cameraSelector ->
                cameraProvider?.let { provider ->
                    provider.bindToLifecycle(
                        this,
                        cameraSelector,
                        previewUseCase,
                        imageAnalyzerUseCase,
                        videoCaptureUseCase
                    )
                }
            }
        } catch (e: Exception) {
            Log.e("FaceDetectionTorvenor", "Use case binding failed", e)
        }
    }

    private fun setupViews() {
        val cameraConfig = mlCameraWorkFlowViewModel.getCameraConfig()
        // A missing config or duration falls back to 10 seconds.
        maxDurationSeconds = cameraConfig?.videoDuration() ?: 10

        videoFragmentBinding.otpHeaderText.text = cameraConfig?.otpHeader() ?: ""

        videoFragmentBinding.descriptionText.text = cameraConfig?.description() ?: ""
        videoFragmentBinding.descriptionText.visibility = View.GONE

        // Only the title and the face search layout start visible; onFacesDetected reveals the
        // rest once a face appears.
        videoFragmentBinding.titleTextView.visibility = View.VISIBLE
        videoFragmentBinding.faceSearchLayout.visibility = View.VISIBLE
        videoFragmentBinding.otpLayout.visibility = View.GONE
        videoFragmentBinding.recordButton.visibility = View.GONE
        videoFragmentBinding.restartButton.visibility = View.GONE
        videoFragmentBinding.restartHintLayout.visibility = View.GONE
        videoFragmentBinding.recordingLayout.visibility = View.GONE
        videoFragmentBinding.torvenorInstructionImgDown.visibility = View.GONE
        videoFragmentBinding.torvenorInstructionImgUp.visibility = View.GONE
        videoFragmentBinding.instructionText.visibility = View.GONE
        videoFragmentBinding.expandedInstructionText.visibility = View.GONE

        videoFragmentBinding.torvenorInstructionImgDown.setOnClickListener(::onShowInstructionClick)
        videoFragmentBinding.torvenorInstructionImgUp.setOnClickListener(::onHideInstructionClick)
        videoFragmentBinding.recordButton.setOnClickListener(::onRecordButtonClick)
        videoFragmentBinding.restartButton.setOnClickListener(::onRestartButtonClick)
    }

    // user tapped instruction button
    private fun onShowInstructionClick(view: View) {
        // The expand arrow is swapped for the collapse arrow, and the full list replaces the short
        // instruction text.
        videoFragmentBinding.torvenorInstructionImgDown.visibility = View.GONE
        videoFragmentBinding.torvenorInstructionImgUp.visibility = View.VISIBLE
        InstructionAnimator.show(videoFragmentBinding.torvenorInstructionImgUp)

        videoFragmentBinding.instructionText.visibility = View.GONE
        videoFragmentBinding.expandedInstructionText.visibility = View.VISIBLE
    }

    // user tapped hide instruction button
    private fun onHideInstructionClick(view: View) {
        // Reverses onShowInstructionClick, returning to the short text and the expand arrow.
        videoFragmentBinding.expandedInstructionText.visibility = View.GONE
        videoFragmentBinding.torvenorInstructionImgUp.visibility = View.GONE
        InstructionAnimator.hide(videoFragmentBinding.torvenorInstructionImgUp)

        videoFragmentBinding.instructionText.visibility = View.VISIBLE
        videoFragmentBinding.torvenorInstructionImgDown.visibility = View.VISIBLE
    }

    // user tapped record button
    private fun onRecordButtonClick(view: View) {
        // Uses the same path as the timer limit: it starts a recording when idle and stops one
        // otherwise.
        toggleRecording()
    }

    // user tapped restart button, a second tap within 3 seconds restarts the recording
    private fun onRestartButtonClick(view: View) {
        // A second tap inside the 3-second window clears recordingActive and stops the recording.
        // Its Finalize event then sees restartArmed and calls setupCamera instead of opening the
        // preview. resetRecording also brings the record button back.
        if (restartArmed) {
            recordingActive = false
            resetRecording()
        } else {
            videoFragmentBinding.restartHintText.text = "Click again to restart recording"

            videoFragmentBinding.restartHintLayout.visibility = View.VISIBLE

            restartArmed = true

            // Each first tap posts its own expiry, and a second tap does not cancel it.
            Handler(
                Looper.getMainLooper()
            ).postDelayed(
                ::onRestartArmExpired, 3000L
            )
        }
    }

    // restart arm expired
    private fun onRestartArmExpired() {
        // Disarms the restart and hides the hint once the window has passed.
        restartArmed = false
        videoFragmentBinding.restartHintLayout.visibility = View.GONE
    }

    private fun onFaceCropped(bitmap: Bitmap) {
    }

    // called when faces are detected or not
    private fun onFacesDetected(faces: List<Face>) {
        val binding = videoFragmentBinding
        val overlay = binding.mlCameraGraphicOverlay

        // Without a face, the button currently in use is hidden: record before recording, restart
        // during it, and shown again when a face is back. A toast is shown once until a face is
        // seen again.
        if (faces.isEmpty()) {
            if (!noFaceToastShown) {
                noFaceToastShown = true
                showToast("No face found")
            }

            if (!recordingActive) {
                binding.recordButton.visibility = View.GONE
            } else {
                binding.restartButton.visibility = View.GONE
            }
            // The overlay is cleared in both branches, and no graphics are added here.
            overlay.clearGraphics()
            return
        } else {
            // Seeing a face re-arms the one-time no-face toast.
            noFaceToastShown = false
            overlay.clearGraphics()

            // face found
            if (faces.isNotEmpty() && !facesFound) {
                // facesFound is only ever set to true, so the full layout appears on the first
                // detection alone. Later detections just restore whichever button was hidden,
                // based on recordingActive.
                facesFound = true
                binding.titleTextView.visibility = View.GONE
                binding.recordButton.visibility = View.VISIBLE
                binding.otpLayout.visibility = View.VISIBLE
                binding.recordingLayout.visibility = View.VISIBLE

                binding.faceSearchLayout.visibility = View.GONE
                binding.restartButton.visibility = View.GONE

                // shown only once, after the first face is detected
                showUserInstructions()
            } else if (!recordingActive) {
                binding.recordButton.visibility = View.VISIBLE
            } else {
                binding.restartButton.visibility = View.VISIBLE
            }
        }
    }

    /**
     * A null config or an unmatched mode leaves the OTP views as the layout defines them. The text
     * and audio modes differ only in which config value fills otpText.
     */
    private fun updateOtpState() {
        val cameraConfig = mlCameraWorkFlowViewModel.getCameraConfig()

        // otp mode
        when (cameraConfig?.otpMode()) {
            "otp_none" -> {
                videoFragmentBinding.otpText.visibility = View.GONE
                videoFragmentBinding.otpLayout.visibility = View.GONE

                videoFragmentBinding.otpHeaderText.visibility = View.GONE
            }

            "otp_text" -> {
                videoFragmentBinding.otpHeaderText.visibility = View.VISIBLE
                videoFragmentBinding.otpText.text =
                    mlCameraWorkFlowViewModel.getCameraConfig()?.textOtp().orEmpty()
            }

            "otp_audio" -> {
                videoFragmentBinding.otpHeaderText.visibility = View.VISIBLE
                videoFragmentBinding.otpText.text =
                    mlCameraWorkFlowViewModel.getCameraConfig()?.audioOtp().orEmpty()
            }
        }
    }

    // function to start or stop capturing video
    private fun toggleRecording() {
        // Runs on both the start and the stop path, so every call creates a new temp file.
        outputFile = createOutputFile()

        if (!recordingActive) {
            // The record button is dimmed and disabled, and the timer starts before the recording
            // is requested.
            videoFragmentBinding.recordButton.isEnabled = false
            videoFragmentBinding.recordButton.alpha = 0.5f

            startRecordingTimer()

            val videoFile = File(outputFile?.path.orEmpty())

            // options for storing video
            val contentValues = ContentValues().apply {
                // Only the temp file's name is used. The video itself goes to the external video
                // collection in MediaStore.
                put(MediaStore.MediaColumns.DISPLAY_NAME, videoFile.name)
            }

            // determine if this is to be saved to MediaStore.
            val mediaStoreOutput =
                MediaStoreOutputOptions.Builder(
                    this.requireContext().contentResolver,
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                )
                    .setContentValues(contentValues)
                    .build()

            // configure recording
            if (ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.RECORD_AUDIO
                ) != PackageManager.PERMISSION_GRANTED

            ) {
                // withAudioEnabled requires RECORD_AUDIO, so the check comes first. Returning here
                // skips the flip of recordingActive at the end.
                return
            }

            // The null-safe chain means that no recording starts while videoCaptureUseCase is
            // null.
            val pendingRecording =
                videoCaptureUseCase?.output?.prepareRecording(
                    requireContext(),
                    mediaStoreOutput
                )?.withAudioEnabled()

            pendingRecording?.let { recording ->
                this.recording = recording.start(MainThreadExecutor()) { event ->
                    this.onRecordEvent(event)
                }
            }
        } else {
            // Stop path; the Finalize event that follows decides the next screen.
            resetRecording()
        }

        // The flip runs right after start() or stop is requested, before their events arrive. On
        // start it matches what the Start event sets later; on stop it clears recordingActive
        // before Finalize.
        recordingActive = !recordingActive
    }

    private fun requestPermissions() {
        // Both permissions are passed in the "permissions" extra to PermissionsActivity, which
        // does the asking.
        val intent = Intent(requireActivity(), PermissionsActivity::class.java)
        intent.putExtra(
            "permissions",
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        )
        permissionLauncher.launch(intent)
    }

    // permission result
    private fun onPermissionResult(result: ActivityResult) {
        // Only RESULT_OK starts the camera; any other code finishes the activity with
        // TORVENOR_PERMISSIONS_REQUIRED.
        if (result.resultCode == Activity.RESULT_OK) {
            startCamera()
        } else {
            setResultAndFinish(
                TorvenorErrorCode.TORVENOR_PERMISSIONS_REQUIRED.errorCode, // result
                TorvenorErrorCode.TORVENOR_PERMISSIONS_REQUIRED.message, // message
                TorvenorErrorCode.TORVENOR_PERMISSIONS_REQUIRED.errorCode, // error code
                result.data?.getStringExtra("permissions") // permissions
            )
        }
    }

    private fun showUserInstructions() {
        val cameraConfig = mlCameraWorkFlowViewModel.getCameraConfig()

        // status is compared with the nullable String.equals, so a null status counts as not
        // matching and nothing is shown.
        val status = cameraConfig?.status()
        val msgList = cameraConfig?.instructions()?.toList()

        // show instructions only if enabled in the config and the list is not empty
        if (status.equals("USER_INSTRUCTION")) {
            videoFragmentBinding.instructionText.visibility = View.VISIBLE

            if (!msgList.isNullOrEmpty()) {
                val instructions = StringBuilder()

                // loop thru list
                for (msg in msgList) {
                    instructions.append("* $msg\n")
                }

                // Removes the trailing newline. ["Face the camera", "Hold still"] builds "* Face
                // the camera\n* Hold still\n" and ends as "* Face the camera\n* Hold still". The
                // list is non-empty here, so the length is never zero.
                instructions.setLength(instructions.length - 1)

                videoFragmentBinding.expandedInstructionText.text = instructions
                videoFragmentBinding.instructionText.text = instructions

                // post delays the check until the view has been laid out, when lineCount reflects
                // the real wrapping.
                videoFragmentBinding.instructionText.post(::checkInstructionLines)
            }
        }
    }

    private fun checkInstructionLines() {
        // The expand arrow appears only when the short text needs more than three lines.
        if (videoFragmentBinding.instructionText.lineCount > 3) {
            videoFragmentBinding.torvenorInstructionImgDown.visibility = View.VISIBLE
        }
    }

    private fun updateTitles() {
        val cameraConfig = mlCameraWorkFlowViewModel.getCameraConfig()
        subTitleText = cameraConfig?.subTitle()
        titleText = cameraConfig?.title()

        // Every parenthesis is removed, not just the outer pair: "(Step 2)" becomes "Step 2".
        subTitleText = subTitleText?.replace("(", "")?.replace(")", "")

        videoFragmentBinding.subTitleTextView.text = subTitleText
        videoFragmentBinding.titleTextView.text = titleText
    }


    // user started recording, so start the timer
    private fun startRecordingTimer() {
        // Start the timer
        videoFragmentBinding.recordingChronometer.visibility = View.VISIBLE
        videoFragmentBinding.durationText.visibility = View.VISIBLE
        // The limit is inserted as it is: 10 gives "/00:10" and 5 gives "/00:5".
        videoFragmentBinding.durationText.text = "/00:$maxDurationSeconds"

        // Setting the base to now makes the display start at zero, and onRecordingTick measures
        // elapsed time from this base.
        videoFragmentBinding.recordingChronometer.base = SystemClock.elapsedRealtime()
        videoFragmentBinding.recordingChronometer.start()
        // Each tick re-checks the limit, so the recording stops on the first tick at or past
        // maxDurationSeconds.
        videoFragmentBinding.recordingChronometer.setOnChronometerTickListener { chronometer ->
            onRecordingTick(chronometer)
        }
    }
}
