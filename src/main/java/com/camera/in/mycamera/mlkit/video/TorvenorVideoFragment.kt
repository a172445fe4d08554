/*
 * Runs a camera screen that waits for a face, then records a video and hands it back to the caller
 * through fragment results. Once the camera provider arrives, setupCamera builds the preview and
 * video use cases, and setupImageAnalysis adds face analysis and binds all three to the view
 * lifecycle, so that order must hold. Analysed frames feed the overlay, and a detected face
 * reveals the record controls. The record button, the chronometer limit or a second stop tap
 * toggles recording, and onVideoSaved either opens the preview or rebuilds the camera, depending
 * on restartPending and resumePending. Answers from the preview screen, back presses and capture
 * failures all go out under camera_capture.
 */
package com.camera.`in`.mycamera.mlkit.video

import android.Manifest
import android.annotation.SuppressLint
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.VideoCapture
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import androidx.fragment.app.setFragmentResultListener
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavArgsLazy
import androidx.navigation.fragment.findNavController

import com.google.mlkit.common.MlKitException

import detection.DetectedFace

import events.FaceDetectionNotifier

import executor.ExecutorUtils

import `in`.torvenor.sdk.gateway.ui.BaseFragment
import `in`.torvenor.sdk.kyc.mlkit.GraphicOverlay

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

import res.KycLayoutIds
import res.ViewIds

import routes.VideoFragmentArgs
import routes.VideoFragmentDirections

import util.UiUtils

import vision.CameraViewModel
import vision.DetectorSettings
import vision.FaceDetectorProcessor
import vision.VisionImageProcessor

/**
 * Implements OnFacesDetectedListener so that the shared notifier can call onFacesDetected on this
 * fragment once bindViews has registered it.
 */
class TorvenorVideoFragment : BaseFragment(KycLayoutIds.fragment_video), FaceDetectionNotifier.OnFacesDetectedListener {
  interface Listener
  /**
   * Replaced with a new temp file on every toggleRecording call, whether that call starts or stops
   * recording.
   */
  lateinit var outputFile: File
  // View References
  private lateinit var previewView: PreviewView
  lateinit var callOtpText: TextView
  lateinit var chronometer: Chronometer
  lateinit var chronometerTotal: TextView
  lateinit var recordButton: ImageView
  lateinit var stopButton: ImageView
  lateinit var poweredByText: TextView
  lateinit var otpLabel: TextView
  lateinit var instructionLabel: TextView
  lateinit var buttonMessage: TextView
  lateinit var userInstructionText: TextView
  lateinit var userInstructionMore: TextView
  lateinit var instructionImage: ImageView
  lateinit var instructionImageUp: ImageView
  lateinit var smallInstruction: TextView
  private lateinit var graphicOverlay: GraphicOverlay
  lateinit var toastLayout: RelativeLayout
  lateinit var toastText: TextView
  lateinit var otpLayout: LinearLayout
  lateinit var errorLayout: LinearLayout
  private lateinit var mActivity: AppCompatActivity
  /**
   * Created in onCreate and also called directly to leave the screen when permissions are missing
   * or capture fails.
   */
  private var backPressCallback: OnBackPressedCallback? = null
  // Camera
  private lateinit var cameraProvider: ProcessCameraProvider
  private var cameraSelector: CameraSelector? = null
  private var preview: Preview? = null
  /**
   * Rebuilt by setupCamera and set to null by resetCameraState after a stop, so it is null between
   * a finished recording and the next rebuild.
   */
  var videoCapture: VideoCapture? = null
    private set
  private var imageAnalysis: ImageAnalysis? = null
  // Processor
  private var imageProcessor: VisionImageProcessor? = null
  /**
   * Passed unchanged to DetectorSettings.getFaceDetectorOptions.
   */
  private val processorMode = 1
  // Analysis State
  private var sizeUpdatePending = false
  /**
   * True for 3 seconds after the first stop tap; a stop inside that window rebuilds the camera
   * instead of opening the preview.
   */
  private var restartPending = false
  /**
   * Set by onPause when it tears down a bound camera; onResume then rebuilds the camera, and
   * onVideoSaved keeps this screen.
   */
  private var resumePending = false
  /**
   * Chooses between start and stop in toggleRecording; it is flipped at the end of each call there
   * and cleared by onPause.
   */
  private var recordingActive = false
  /**
   * Lets onFacesDetected act only on the first face after the view is set up or after a pause.
   */
  private var instructionsShown = false
  // UI Text Fields
  var headerText: String? = null
    private set
  private var instructionText: String? = null
  var otpMode: String? = null
    private set
  private var otpTextMessage: String? = null
  private var otpAudioMessage: String? = null
  private var buttonText: String? = null
  private var smallInstructionText: String? = null
  // Configuration Parameters
  private var lensFacing = -1
  /**
   * Limit in seconds that the chronometer tick checks; it is overwritten from the arguments.
   */
  private var recordingDuration = 10
  private var modelName: String? = null
  private var instructionType: String? = null
  private var userInstructions: List<String>? = null

  /**
   * Reads the arguments lazily through ArgumentsProvider, so the first access throws
   * IllegalStateException if the fragment has no arguments bundle.
   */
  private val argsLazy: NavArgsLazy<VideoFragmentArgs> = NavArgsLazy(VideoFragmentArgs::class, ArgumentsProvider(this))
  val args: VideoFragmentArgs get() = argsLazy.value

  private val requiredPermissions = arrayOf(
    Manifest.permission.CAMERA,
    Manifest.permission.RECORD_AUDIO
  )

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    backPressCallback = object : OnBackPressedCallback(true) {
      override fun handleOnBackPressed() {
        // Disabling the callback first makes it run only once, so a later back press goes to the
        // dispatcher's next enabled handler.
        isEnabled = false
        // Sends a null fileUri under camera_capture, the same key that carries a finished video.
        setFragmentResult(
          "camera_capture",
          bundleOf("fileUri" to null)
        )
        findNavController().T()
      }
    }
    // Registered with this fragment as lifecycle owner, so the dispatcher uses it only while the
    // fragment is at least started.
    requireActivity().onBackPressedDispatcher.addCallback(this, backPressCallback!!)

    // Forwards the preview screen's fileUri and retake flag unchanged to the camera_capture
    // listener, then makes the same NavController call as the back callback.
    setFragmentResultListener("video_preview") { key, videoPreviewResult ->
      val retake = videoPreviewResult.getBoolean("retake")
      // From TIRAMISU on, the typed getParcelable is used; older API levels only have the
      // deprecated untyped form.
      val fileUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        videoPreviewResult.getParcelable("fileUri", Uri::class.java)
      } else {
        @Suppress("DEPRECATION")
        videoPreviewResult.getParcelable<Uri>("fileUri")
      }
      setFragmentResult(
        "camera_capture",
        bundleOf("fileUri" to fileUri, "retake" to retake)
      )
      findNavController().T()
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    // The cast fails if the host is not an AppCompatActivity; the activity is kept for contexts
    // used later.
    mActivity = (activity as AppCompatActivity?)!!
    val rootView = getPersistentView(inflater, container, KycLayoutIds.fragment_video)

    // Permissions are checked before any view or camera setup. If CAMERA or RECORD_AUDIO is
    // missing, the screen leaves with a null fileUri, as on a back press, and no camera is set up.
    if (!UiUtils.hasPermissions(mActivity, requiredPermissions)) {
      backPressCallback?.handleOnBackPressed()
      return rootView
    }

    // Arguments load before bindViews because bindViews writes headerText and the other texts into
    // views, and the camera starts last because setupCamera needs previewView.
    loadArguments()
    rootView?.let { bindViews(it) }
    initCameraProvider()
    return rootView
  }

  private fun initCameraProvider() {
    // The provider is observed with the view as lifecycle owner, so the observer goes with the view
    // that bindToLifecycle binds to.
    ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(mActivity.application))
      .get(CameraViewModel::class.java)
      .getProcessCameraProvider()
      .observe(viewLifecycleOwner) { provider: ProcessCameraProvider ->
        onCameraProviderReady(provider)
      }
  }

  /**
   * Runs for each provider value the observer receives and rebuilds both camera setups with it.
   */
  private fun onCameraProviderReady(provider: ProcessCameraProvider) {
    this.cameraProvider = provider
    setupCamera()
    setupImageAnalysis()
  }

  /**
   * Copies the navigation arguments into fields; guidelines becomes a list, or stays null when the
   * argument is null.
   */
  private fun loadArguments() {
    lensFacing = args.lensFacing
    modelName = args.modelName
    instructionText = args.instruction
    headerText = args.header
    otpMode = args.otpMode
    args.extras
    instructionType = args.instructionType
    otpTextMessage = args.otpText
    otpAudioMessage = args.otpAudio
    buttonText = args.buttonText
    smallInstructionText = args.smallInstruction
    recordingDuration = args.duration
    val guidelinesValue = args.guidelines
    userInstructions = guidelinesValue?.toList()
  }

  /**
   * Looks up every view, fills the header and instruction texts, and puts the screen into its
   * waiting state: the button message and error layout show, and the record controls stay hidden
   * until a face is detected.
   */
  private fun bindViews(view: View) {
    previewView = view.findViewById(ViewIds.viewFinder)
    chronometer = view.findViewById(ViewIds.chronometer)
    chronometerTotal = view.findViewById(ViewIds.txt_chronometer_total)
    recordButton = view.findViewById(ViewIds.fabRecordVideo)
    stopButton = view.findViewById(ViewIds.fabstopVideo)
    poweredByText = view.findViewById(ViewIds.txt_powered_by)
    otpLabel = view.findViewById(ViewIds.txt_otp)
    instructionLabel = view.findViewById(ViewIds.txt_instruction)
    buttonMessage = view.findViewById(ViewIds.txt_button_msg)
    callOtpText = view.findViewById(ViewIds.txt_call_otp)
    instructionImage = view.findViewById(ViewIds.instruction_img)
    instructionImageUp = view.findViewById(ViewIds.instruction_img_up)
    userInstructionText = view.findViewById(ViewIds.txt_user_instruction)
    userInstructionMore = view.findViewById(ViewIds.txt_user_instruction_more)
    smallInstruction = view.findViewById(ViewIds.txt_small_instruction)
    graphicOverlay = view.findViewById(ViewIds.graphic_overlay_video)
    toastLayout = view.findViewById(ViewIds.toast_layout)
    toastText = view.findViewById(ViewIds.txt_toast)
    otpLayout = view.findViewById(ViewIds.lnr_otp)
    errorLayout = view.findViewById(ViewIds.lnr_error)

    otpLabel.text = headerText
    instructionLabel.text = instructionText

    // Initial visibility configuration
    instructionLabel.visibility = View.GONE
    buttonMessage.visibility = View.VISIBLE
    otpLayout.visibility = View.GONE
    errorLayout.visibility = View.VISIBLE
    poweredByText.visibility = View.GONE
    toastLayout.visibility = View.GONE
    recordButton.visibility = View.GONE
    stopButton.visibility = View.GONE
    instructionImage.visibility = View.GONE
    instructionImageUp.visibility = View.GONE
    userInstructionText.visibility = View.GONE
    userInstructionMore.visibility = View.GONE

    // Registers this fragment with the shared notifier, whose onFacesDetected calls switch the
    // screen into its recording state.
    FaceDetectionNotifier.getInstance().setListener(this)

    updateOtpVisibility()
    setClickListeners()
    setupInstructionText()
  }

  /**
   * Strips parentheses from the small instruction, so "(Hold still)" becomes "Hold still"; a null
   * text stays null.
   */
  fun setupInstructionText() {
    smallInstructionText = smallInstructionText
      ?.replace("(", "")
      ?.replace(")", "")
    smallInstruction.text = smallInstructionText
    buttonMessage.text = buttonText
  }

  fun setClickListeners() {
    instructionImage.setOnClickListener { showLargeInstruction(it) }
    instructionImageUp.setOnClickListener { showSmallInstructionView(it) }
    recordButton.setOnClickListener { onRecordClicked(it) }
    stopButton.setOnClickListener { onStopClicked(it) }
  }

  /**
   * Does nothing while videoCapture is null, that is, before setupCamera has run or after a stop
   * has reset it.
   */
  private fun onRecordClicked(view: View?) {
    if (videoCapture != null) {
      toggleRecording(videoCapture!!)
    }
  }

  /**
   * Stop needs two taps within 3 seconds. The first tap only sets restartPending and shows the
   * toast, and after 3000 ms both are reset. Because restartPending is still true when the second
   * tap stops recording, onVideoSaved does not navigate to the preview and rebuilds the camera
   * instead.
   */
  private fun onStopClicked(view: View?) {
    if (restartPending) {
      toggleRecording(videoCapture!!)
    } else {
      toastText.text = "Click again to restart recording"
      toastLayout.visibility = View.VISIBLE
      restartPending = true
      val handler = Handler(Looper.getMainLooper())
      handler.postDelayed({ restartPending = false; toastLayout.visibility = View.GONE }, 3000)
    }
  }

  override fun onStop() {
    super.onStop()
  }

  /**
   * Switches to the expanded view: instructionImageUp and the full text in userInstructionMore
   * replace instructionImage and the short text.
   */
  private fun showLargeInstruction(view: View) {
    instructionImage.visibility = View.GONE
    instructionImageUp.visibility = View.VISIBLE
    UiUtils.animateShow(instructionImageUp)
    userInstructionText.visibility = View.GONE
    userInstructionMore.visibility = View.VISIBLE
  }

  /**
   * Reverses showLargeInstruction and returns to the short text with instructionImage.
   */
  private fun showSmallInstructionView(view: View) {
    userInstructionMore.visibility = View.GONE
    instructionImageUp.visibility = View.GONE
    UiUtils.animateHide(instructionImageUp)
    userInstructionText.visibility = View.VISIBLE
    instructionImage.visibility = View.VISIBLE
  }

  /**
   * Only the three listed modes change anything; any other value, null included, keeps the
   * visibility set in bindViews. The text and audio modes differ only in which message fills
   * callOtpText.
   */
  private fun updateOtpVisibility() {
    when (otpMode) {
      "otp_text" -> {
        otpLabel.visibility = View.VISIBLE
        callOtpText.text = otpTextMessage
      }
      "otp_audio" -> {
        otpLabel.visibility = View.VISIBLE
        callOtpText.text = otpAudioMessage
      }
      "otp_none" -> {
        callOtpText.visibility = View.GONE
        otpLayout.visibility = View.GONE
        otpLabel.visibility = View.GONE
      }
    }
  }

  /**
   * Builds the camera selector, preview and video capture without binding them, because
   * setupImageAnalysis binds them and must follow. The previous preview is unbound before it is
   * replaced.
   */
  @SuppressLint("RestrictedApi")
  fun setupCamera() {
    cameraSelector = CameraSelector.Builder()
      .requireLensFacing(lensFacing)
      .build()

    if (preview != null) {
      cameraProvider.unbind(preview!!)
    }
    preview = Preview.Builder()
      .build()
      .apply { setSurfaceProvider(previewView.surfaceProvider) }

    val builder = VideoCapture.Builder()
    builder.o(0)
    builder.m(Size(426, 240))
    builder.setCameraSelector(cameraSelector!!)
    builder.s(24)

    // The rotation goes to the builder only when the preview view is attached to a display.
    previewView.display?.rotation?.let { builder.r(it) }
    videoCapture = builder.build()
  }

  /**
   * Replaces the analysis use case and the face processor, then binds preview, video capture and
   * analysis together. The old analysis is unbound and the old processor stopped first.
   */
  fun setupImageAnalysis() {
    if (imageAnalysis != null) {
      cameraProvider.unbind(imageAnalysis!!)
    }
    if (imageProcessor != null) {
      imageProcessor!!.stop()
    }

    val processorArgs = DetectorSettings
    val newImageProcessor: VisionImageProcessor
    try {
      // Only "Face_Detection" builds a processor; any other name, null included, is logged and the
      // method returns before bindToLifecycle, so neither preview nor video capture gets bound.
      when (modelName) {
        "Face_Detection" -> {
          val options = processorArgs.getFaceDetectorOptions(mActivity, processorMode)
          newImageProcessor = FaceDetectorProcessor(mActivity, options)
        }
        else -> throw IllegalStateException("Invalid model name")
      }
    } catch (e: Exception) {
      Log.e("Acme", "Can not create image processor: $modelName", e)
      return
    }
    imageProcessor = newImageProcessor

    val builder = ImageAnalysis.Builder()
    val targetResolution = processorArgs.getTargetResolution(mActivity)
    // When getTargetResolution returns null, the builder is left unchanged.
    targetResolution?.let { builder.k(it) }

    imageAnalysis = builder.build()
    // Makes the first frame from the new analyzer update the overlay size.
    sizeUpdatePending = true
    imageAnalysis?.setAnalyzer(ContextCompat.h(mActivity)) { imageProxy ->
      processImageProxy(imageProxy)
    }
    bindToLifecycle()
  }

  @SuppressLint("RestrictedApi", "MissingPermission")
  private fun toggleRecording(videoCapture: VideoCapture) {
    outputFile = createVideoFile()!!

    if (!recordingActive) {
      // The record button stays disabled and dimmed for the whole recording, and finishRecording
      // restores it.
      recordButton.isEnabled = false
      recordButton.alpha = 0.5f

      val videoFile = File(outputFile.path)
      val outputOptions = VideoCapture.OutputFileOptions.Builder(videoFile).build()
      startChronometer()

      // The callback runs on the executor from ExecutorUtils, either when the file is saved or
      // when capture fails.
      videoCapture.startRecording(
        outputOptions,
        ExecutorUtils.getExecutor(requireContext()),
        object : VideoCapture.OnVideoSavedCallback {
          override fun onVideoSaved(outputFileResults: VideoCapture.OutputFileResults) {
            cameraProvider.unbind(preview, videoCapture)
            cameraProvider.unbind(preview, imageAnalysis)
            // Navigation to the preview happens only when the stop came from the chronometer. A
            // restart tap sets restartPending and a pause sets resumePending, and either one keeps
            // this fragment on screen. A restart rebuilds the use cases here, since finishRecording
            // dropped them; after a pause onResume does it.
            if (!restartPending && !resumePending) {
              // Passes the saved uri, the header and the otp mode to the preview screen, whose
              // answer comes back through the video_preview listener set in onCreate.
              val directions = VideoFragmentDirections.actionToVideoPreview(
                outputFileResults.savedUri!!,
                headerText,
                otpMode
              )
              findNavController().navigate(directions)
            } else if (!resumePending) {
              cameraProvider.unbindAll()
              setupCamera()
              setupImageAnalysis()
            }
          }

          override fun onError(videoCaptureError: Int, message: String, cause: Throwable?) {
            Toast.makeText(requireContext(), "Video capture failed: $message", Toast.LENGTH_SHORT).show()
            // The failure leaves the screen with a null fileUri, as on a back press.
            backPressCallback?.handleOnBackPressed()
          }
        }
      )
    } else {
      finishRecording(videoCapture)
    }

    // Flipped after either branch, so a start leaves it true and a stop leaves it false, even
    // though the saved callback arrives later.
    recordingActive = !recordingActive
  }

  /**
   * Runs for each frame the analyzer delivers.
   */
  private fun processImageProxy(imageProxy: ImageProxy) {
    if (sizeUpdatePending) {
      // Frames from the front lens are marked as flipped for the overlay.
      val isFlipped = lensFacing == CameraSelector.LENS_FACING_FRONT
      val rotationDegrees = imageProxy.b1().c()

      // At 90 or 270 degrees the frame is sideways, so width and height are swapped: a 640x480
      // frame at 90 gives the overlay 480x640.
      if (rotationDegrees == 0 || rotationDegrees == 180) {
        graphicOverlay.setImageSourceInfo(imageProxy.width, imageProxy.height, isFlipped)
      } else {
        graphicOverlay.setImageSourceInfo(imageProxy.height, imageProxy.width, isFlipped)
      }
      sizeUpdatePending = false
    }

    try {
      imageProcessor!!.processImageProxy(imageProxy, graphicOverlay)
    } catch (e: MlKitException) {
      // A frame that fails is logged and skipped, and the next frames are still analysed.
      Log.e("Acme", "Failed to process image", e)
    }
  }

  /**
   * Shows instructions only when instructionType contains USER_INSTRUCTION, and fills the texts
   * only when the guidelines list has entries.
   */
  fun showUserInstructions() {
    if (instructionType != null && instructionType!!.isNotEmpty()
      && instructionType!!.contains("USER_INSTRUCTION")
    ) {
      userInstructionText.visibility = View.VISIBLE
      if (userInstructions != null && userInstructions!!.isNotEmpty()) {
        // ["Look up", "Blink"] builds "* Look up\n* Blink\n", and the trailing newline is then cut
        // off.
        val sb = StringBuilder()
        for (instruction in userInstructions!!) {
          sb.append("* ").append(instruction).append("\n")
        }
        // Safe to shorten by one, because the non-empty list has put at least one line, with its
        // newline, into the builder.
        sb.setLength(sb.length - 1)
        userInstructionMore.text = sb
        userInstructionText.text = sb
        // Posted so that lineCount is read after the text has been laid out.
        userInstructionText.post { updateInstructionVisibility() }
      }
    }
  }


  private fun createVideoFile(): File? {
    return try {
      // The prefix is the local time as yyyyMMdd_HHmmss plus an underscore; createTempFile adds a
      // unique part and the .mp4 suffix.
      val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date()) + "_"
      val storageDir = File(mActivity.cacheDir.path + File.separator + "acme")
      // If the directory cannot be made, createTempFile throws IOException and null is returned.
      if (!storageDir.exists()) {
        storageDir.mkdir()
      }
      File.createTempFile(timeStamp, ".mp4", storageDir)
    } catch (e: IOException) {
      null
    }
  }

  @SuppressLint("RestrictedApi")
  fun finishRecording(videoCapture: VideoCapture) {
    try {
      videoCapture.p0()
      resetCameraState()
      stopChronometer()
      recordButton.isEnabled = true
      recordButton.alpha = 1.0f
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  /**
   * Clears the three use case references so the next setupCamera and setupImageAnalysis build new
   * ones; it does not unbind them from the provider.
   */
  fun resetCameraState() {
    if (imageProcessor != null) {
      imageProcessor!!.stop()
    }
    imageAnalysis = null
    preview = null
    videoCapture = null
  }

  /**
   * Rebuilds and rebinds the camera only after onPause has torn it down; the first start is left
   * to the provider observer.
   */
  override fun onResume() {
    super.onResume()
    if (resumePending) {
      resumePending = false
      setupCamera()
      setupImageAnalysis()
    }
  }

  /**
   * Acts only while both the video capture and the preview exist. It unbinds them, ends recording,
   * returns the screen to its waiting state and clears instructionsShown, so the next detected
   * face reveals the controls again.
   */
  override fun onPause() {
    super.onPause()
    val currentVideoCapture = videoCapture
    val currentPreview = preview
    if (currentVideoCapture != null && currentPreview != null) {
      cameraProvider.unbind(currentPreview, currentVideoCapture)
      cameraProvider.unbind(currentPreview, imageAnalysis)
      // Cleared here because finishRecording, unlike toggleRecording, does not flip the flag.
      recordingActive = false
      resumePending = true
      instructionsShown = false
      buttonMessage.visibility = View.VISIBLE
      errorLayout.visibility = View.VISIBLE

      recordButton.visibility = View.GONE
      otpLayout.visibility = View.GONE
      stopButton.visibility = View.GONE
      poweredByText.visibility = View.GONE

      finishRecording(currentVideoCapture)
      stopChronometer()
    }
  }

  /**
   * Shows the elapsed time next to the limit; a 10-second duration shows "/00:10" beside the
   * running clock.
   */
  fun startChronometer() {
    chronometer.visibility = View.VISIBLE
    chronometerTotal.visibility = View.VISIBLE
    chronometerTotal.text = "/00:$recordingDuration"

    // The base is the current time, so elapsed time starts at zero.
    chronometer.base = SystemClock.elapsedRealtime()
    chronometer.start()

    chronometer.onChronometerTickListener =
      Chronometer.OnChronometerTickListener { chronometer ->
        val time = SystemClock.elapsedRealtime() - chronometer.base
        val h = (time / 3600000L).toInt()
        val m = (time - h * 3600000).toInt() / 60000
        // With a duration of 10, the tick at 10000 ms elapsed gives 10 seconds and stops the
        // recording through the same toggle as a tap.
        if (TimeUnit.MILLISECONDS.toSeconds(time) >= recordingDuration.toLong()) {
          toggleRecording(videoCapture!!)
        }
      }
  }

  /**
   * Stopping the chronometer also stops its ticks, so the limit check cannot fire again after a
   * stop.
   */
  fun stopChronometer() {
    chronometer.visibility = View.GONE
    chronometerTotal.visibility = View.GONE
    chronometer.stop()
  }

  /**
   * The first non-empty face list swaps the waiting message and error layout for the record
   * button, the OTP area and the instructions; later lists are ignored until onPause resets
   * instructionsShown.
   */
  override fun onFacesDetected(list: List<DetectedFace>?) {
    if (!list.isNullOrEmpty() && !instructionsShown) {
      instructionsShown = true
      buttonMessage.visibility = View.GONE
      recordButton.visibility = View.VISIBLE
      otpLayout.visibility = View.VISIBLE
      poweredByText.visibility = View.VISIBLE
      errorLayout.visibility = View.GONE
      stopButton.visibility = View.GONE
      showUserInstructions()
    }
  }

  /**
   * Binds all three use cases to the view lifecycle, so CameraX releases them when the view is
   * destroyed; cameraSelector must already be set by setupCamera.
   */
  fun bindToLifecycle() {
    cameraProvider.bindToLifecycle(viewLifecycleOwner, cameraSelector!!, preview, videoCapture, imageAnalysis)
  }

  /**
   * With more than 3 lines, instructionImage is made visible so the text can be expanded; nothing
   * here hides it again.
   */
  private fun updateInstructionVisibility() {
    if (userInstructionText.lineCount > 3) {
      instructionImage.visibility = View.VISIBLE
    }
  }

  companion object
}
