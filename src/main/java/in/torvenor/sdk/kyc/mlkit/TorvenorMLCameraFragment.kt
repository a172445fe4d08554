package `in`.torvenor.sdk.kyc.mlkit

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import camera.CameraController
import camera.CameraXViewModel
import camera.DigioMLCameraFragmentArgs
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.mlkit.vision.face.Face
import detection.DetectorEvents
import feedback.StepFeedback
import `in`.torvenor.sdk.gateway.viewmodel.TorvenorViewModel
import `in`.torvenor.sdk.kyc.cropper.CropImage
import `in`.torvenor.sdk.kyc.cropper.CropImageView
import kotlin.math.roundToInt
import kotlin.random.Random
import kyc.R
import overlay.FaceOverlayView

/**
 * Acts as the listener for detector events (registered only in face mode), for the camera
 * controller, for the preview's first layout pass and for overlay shape changes, so those sources
 * drive it through the overrides below.
 */
class TorvenorMLCameraFragment : Fragment(),
    DetectorEvents.Listener,
    CameraController.Callback,
    ViewTreeObserver.OnGlobalLayoutListener,
    FaceOverlayView.ShapeListener {

    /**
     * UNKNOWN is never added to allLivenessSteps; onFacesDetected passes it once no selected
     * challenge is pending, so that checkLivenessStep only runs its position and straight-face
     * checks without matching any challenge.
     */
    enum class LivenessType {
        LOOK_RIGHT,
        LOOK_LEFT,
        LOOK_UP,
        LOOK_DOWN,
        SMILE,
        EYE_BLINK,
        UNKNOWN,
    }

    private lateinit var previewView: PreviewView
    private lateinit var captureButton: FloatingActionButton
    private lateinit var retakeLayout: LinearLayout
    private lateinit var retakeButton: MaterialButton
    private lateinit var useThisButton: MaterialButton
    private lateinit var closeScreenButton: ImageView
    private lateinit var messageText: TextView
    private lateinit var directionIcon: ImageView
    private lateinit var directionLeftIcon: ImageView
    private lateinit var captureText: TextView
    private lateinit var progressDirection: ProgressBar
    private lateinit var directionLayout: LinearLayout
    private lateinit var imagePreview: ImageView
    private lateinit var descriptionView: TextView
    private lateinit var errorLayout: LinearLayout
    private lateinit var messageText2: TextView
    private lateinit var messageText1: TextView
    /**
     * Holds -1 until loadConfig copies the configured lens from the navigation arguments, which
     * happens before the controller is built.
     */
    private var lensFacing: Int = -1
    private lateinit var cameraProvider: ProcessCameraProvider
    /**
     * Set after a capture because showRetakeView removes the overlay, and the global layout
     * listener detaches itself after its first run; retakeImage and onResume then call
     * onGlobalLayout by hand to add the overlay again.
     */
    private var layoutPending = false
    private lateinit var mActivity: AppCompatActivity
    val sdkConfig: DigioMLCameraFragmentArgs by navArgs()

    private var backPressCallback: OnBackPressedCallback? = null

    // Limits derived from the overlay shape that a face box must stay within
    private var faceMaxBottom = 0
    private var faceMaxRight = 0
    /**
     * Both boxes are lateinit: shapeBoundingBox is assigned only in onShapeChanged, so any
     * face-position check that runs before the overlay has reported its shape throws on access.
     */
    lateinit var faceBoundingBox: Rect
    lateinit var shapeBoundingBox: RectF
    /**
     * When true, a passed liveness step with a straight face captures automatically; it starts
     * equal to livenessRequired and triggerCapture switches it off for the rest of the fragment's
     * life.
     */
    private var autoCaptureEnabled = false
    /**
     * Each pending flag starts true and is cleared by checkLivenessStep when its challenge is met;
     * resetLivenessFlags sets them back to true on pause and after a capture.
     */
    private var lookRightPending = true
    private var lookLeftPending = true
    private var smilePending = true
    private var lookUpPending = true
    private var lookDownPending = true
    /**
     * Unlike the pending flags this one has the opposite sense, starting false and turning true on
     * a blink, and resetLivenessFlags leaves it untouched.
     */
    private var eyeBlinkDone = false
    private var livenessRequired = false
    private var faceDetectionRequired = false
    private var cropAfterCapture = false
    /**
     * True from startCrop until a crop result is handled, so onResume does not restart the camera
     * while the cropper covers the screen and onPause keeps the capture UI as it is.
     */
    private var cropInProgress = false
    /**
     * Copied from the configuration; together with faceDetectionRequired it decides whether live
     * face detection runs, which frame color the overlay gets and which branch updateCaptureState
     * takes.
     */
    private var faceCaptured = false
    private var backSideRequired = false
    /**
     * Number of liveness challenges to draw; a value of six or more selects all of them.
     */
    private var stepCount = 0
    private var descriptionText: String? = null
    private var errorMessage1: String? = null
    private var errorMessage2: String? = null
    private lateinit var captureInstructionMsg: String
    /**
     * Filled once in bindViews for face mode; onFacesDetected only prompts for challenges
     * contained here.
     */
    private var selectedLivenessSteps: ArrayList<LivenessType> = arrayListOf()
    private var allLivenessSteps: ArrayList<LivenessType> = arrayListOf()
    private var faceOverlayView: FaceOverlayView? = null
    private lateinit var imageUri: Uri

    // Tracks back side capture state
    private var backSideCaptured = false

    /**
     * Set by triggerCapture so that onImageCaptured drops the resulting image and restarts the
     * preview instead of showing the retake view.
     */
    private var retakeRequested = false
    private var cameraController: CameraController? = null
    private var lastMessage: String = "" // Last message shown, to skip repeating it

    /**
     * Stays -1 except between startCrop, which sets 203, and the launcher callback, which passes
     * it to handleCropResult and then clears it.
     */
    private var pendingRequestCode: Int = -1


    /**
     * Horizontal aspect ratio of the crop window
     */
    private var cropAspectX: Float = 1f

    /**
     * Vertical aspect ratio of the crop window
     */
    private var cropAspectY: Float = 1f
    /**
     * Shared with the hosting activity, so the theme configuration read here is the one the rest
     * of the activity uses.
     */
    private val torvenorViewModel: TorvenorViewModel by activityViewModels { TorvenorViewModel.Companion.factory }
    /**
     * Registered in the property initializer because AndroidX requires result launchers to be
     * registered before the fragment reaches STARTED; the callback forwards to handleCropResult.
     */
    private var mCropActivity: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleCropResult(pendingRequestCode, result.resultCode, result.data)
            pendingRequestCode = -1
        }
    /**
     * Only ever set to true, by startCrop for documents; it then stays true for later crops in
     * this fragment.
     */
    private var cropFixedAspect: Boolean = false

    /**
     * Copies the navigation arguments into fields; it must run before bindViews and the camera
     * pipeline, which both read these fields.
     */
    private fun loadConfig() {
        lensFacing = sdkConfig.lensFacing
        livenessRequired = sdkConfig.livenessRequired
        stepCount = sdkConfig.livenessStepCount
        descriptionText = sdkConfig.description
        errorMessage1 = sdkConfig.errorMessage1
        errorMessage2 = sdkConfig.errorMessage2
        faceDetectionRequired = sdkConfig.faceDetectionRequired
        cropAfterCapture = sdkConfig.cropAfterCapture
        backSideRequired = sdkConfig.backSideRequired
        faceCaptured = sdkConfig.faceCaptured

        autoCaptureEnabled = livenessRequired
    }

    /**
     * Returns the screen to live capture after a retake, a resume or a first side being cropped;
     * clearing lastMessage lets the next challenge prompt be shown again even if it repeats the
     * previous one.
     */
    private fun resetCaptureState() {
        retakeLayout.visibility = View.GONE
        directionLayout.visibility = View.VISIBLE
        messageText.text = ""
        directionIcon.visibility = View.GONE
        directionLeftIcon.visibility = View.GONE
        lastMessage = ""
        imagePreview.visibility = View.GONE
        // With null results the label and button state depend only on the mode flags, so each mode
        // gets its default prompt back.
        updateCaptureState(null)
    }

    private fun showRetakeView() {
        // The hide is posted to the main looper, so it takes effect after the current call
        // returns.
        Handler(Looper.getMainLooper()).post { captureButton.hide() }

        retakeLayout.visibility = View.VISIBLE
        (previewView.parent as RelativeLayout).removeView(faceOverlayView)
        resetLivenessFlags()
    }

    /**
     * Looks up every view, attaches the layout listener and click handlers, sets the initial
     * visibility, prepares the liveness challenges in face mode and tints the buttons from the
     * theme.
     */
    private fun bindViews(view: View) {
        previewView = view.findViewById(R.id.preview_view)
        graphicOverlay = view.findViewById(R.id.graphic_overlay)
        captureButton = view.findViewById(R.id.capture_button)
        retakeLayout = view.findViewById(R.id.lnr_retake_layout)
        retakeButton = view.findViewById(R.id.btn_retake)
        useThisButton = view.findViewById(R.id.btn_use_this)
        closeScreenButton = view.findViewById(R.id.torvenor_close_screen)
        directionLayout = view.findViewById(R.id.torvenor_lnr_direction_layout)
        directionIcon = view.findViewById(R.id.torvenor_direction_icon)
        directionLeftIcon = view.findViewById(R.id.torvenor_direction_left)
        messageText = view.findViewById(R.id.torvenor_txt_message)
        captureText = view.findViewById(R.id.torvenor_txt_capture)
        progressDirection = view.findViewById(R.id.torvenor_progress_direction)
        imagePreview = view.findViewById(R.id.torvenor_img_preview)
        descriptionView = view.findViewById(R.id.torvenor_txt_description)
        errorLayout = view.findViewById(R.id.torvenor_lnr_error)
        messageText1 = view.findViewById(R.id.torvenor_txt_message1)
        messageText2 = view.findViewById(R.id.torvenor_txt_message2)

        // The listener fires once the preview has its real size, which onGlobalLayout needs to
        // size the overlay circle.
        previewView.viewTreeObserver.addOnGlobalLayoutListener(this)
        // The overlay is created here but only enters the hierarchy in onGlobalLayout; passing
        // this makes the fragment receive its shape changes.
        faceOverlayView = FaceOverlayView(mActivity, this)

        captureButton.hide()
        imagePreview.visibility = View.GONE
        updateCaptureState(null)
        setClickListeners()
        descriptionView.visibility = View.GONE
        errorLayout.visibility = View.GONE
        showErrorIfAny()
        // Face mode registers for detection events and draws the random challenge set;
        // allLivenessSteps must be filled before pickRandomSteps reads it.
        if (faceDetectionRequired) {
            DetectorEvents.getInstance().setListener(this)
            captureInstructionMsg = "Position your face in the circle"
            initAllLivenessSteps()
            updateCaptureState(null)
            selectedLivenessSteps = pickRandomSteps(allLivenessSteps, stepCount)
        }
        // Tint the buttons with the theme's primary color, if set
        try {
            val theme = torvenorViewModel.getConfig().getTheme()
            // primaryColor is treated as a color resource id and used only when positive.
            if (theme?.primaryColor != null && (theme.primaryColor ?: 0) > 0) {
                val tint: ColorStateList? = ContextCompat.getColorStateList(requireContext(), theme.primaryColor!!)
                captureButton.setSupportBackgroundTintList(tint)
                ViewCompat.setBackgroundTintList(retakeButton, tint)
                ViewCompat.setBackgroundTintList(useThisButton, tint)
            }
            // The hex color is applied after the resource color, so when both are configured the
            // hex value is the tint that remains.
            val hexTheme = torvenorViewModel.getConfig().getTheme()
            if (!TextUtils.isEmpty(hexTheme?.primaryColorHex)) {
                val colorStateList: ColorStateList =
                    ColorStateList.valueOf(Color.parseColor(hexTheme?.primaryColorHex))
                captureButton.setSupportBackgroundTintList(colorStateList)
                ViewCompat.setBackgroundTintList(retakeButton, colorStateList)
                ViewCompat.setBackgroundTintList(useThisButton, colorStateList)
            }
        } catch (e: Exception) {
            // Invalid theme colors are ignored
        }
    }

    /**
     * The provider arrives through LiveData, which only delivers to an observer whose lifecycle is
     * at least STARTED, so setCameraProvider runs after onCreateView has finished bindViews.
     */
    private fun initCameraProvider() {
        val factory: ViewModelProvider.AndroidViewModelFactory =
            ViewModelProvider.AndroidViewModelFactory.getInstance(mActivity.application)
        ViewModelProvider(this, factory)
            .get(CameraXViewModel::class.java)
            .cameraProviderLiveData
            .observe(viewLifecycleOwner) { setCameraProvider(it) }
    }

    private fun setCameraProvider(provider: ProcessCameraProvider) {
        cameraProvider = provider
        startCameraPipeline()
    }

    private lateinit var graphicOverlay: GraphicOverlay

    /**
     * Builds the controller from the configured flags and the views bound earlier, then starts it;
     * the controller later calls bindPreview or bindUseCases to attach its use cases to this
     * fragment.
     */
    private fun startCameraPipeline() {
        // The image format value handed to the builder depends only on whether liveness is
        // required.
        val outputImageFormat = if (livenessRequired) {
            2
        } else {
            1
        }
        // Live face detection runs only when the face flow is on and faceCaptured is set; every
        // other configuration starts the controller with detection marked as not required.
        val runFaceDetection = faceDetectionRequired && faceCaptured
        val detectionMode = if (runFaceDetection) {
            "Face_Detection"
        } else {
            "NOT_REQUIRED"
        }
        cameraController = CameraController.Builder()
            .activity(mActivity)
            .lensFacing(lensFacing)
            .graphicOverlay(graphicOverlay)
            .previewView(previewView)
            .detectionMode(detectionMode)
            .cameraProvider(cameraProvider)
            .callback(this)
            .liveness(livenessRequired)
            .imageFormat(outputImageFormat)
            .build()

        cameraController!!.start()
    }


    private fun setClickListeners() {
        useThisButton.setOnClickListener { onUseThisClicked() }
        retakeButton.setOnClickListener { onRetakeClicked() }
        captureButton.setOnClickListener { onCaptureClicked() }
        closeScreenButton.setOnClickListener { onCloseClicked() }
    }

    /** Handles "Use this" button click — either returns image or starts crop. */
    private fun onUseThisClicked() {
        // The selfie is returned uncropped, with or without liveness. Documents always go through
        // the cropper.
        if (faceDetectionRequired) {
            returnImageResult(imageUri)
        } else startCrop(imageUri)
    }

    /** Handles "Retake" button click — restarts the camera preview. */
    private fun onRetakeClicked() {
        retakeImage()
    }

    /** Handles capture button click — triggers image capture. */
    private fun onCaptureClicked() {
        // Does nothing before the provider has arrived; otherwise the image comes back through
        // onImageCaptured.
        cameraController?.capture()
    }

    /** Handles close button click — exits the camera screen. */
    private fun onCloseClicked() {
        // The activity routes this through its back dispatcher to backPressCallback, so closing
        // the screen also posts a null fileUri result.
        mActivity.onBackPressed()
    }

    /**
     * The overlay is added back before the preview restarts, so the circle and the shape bounds
     * are in place for the next detection results.
     */
    private fun retakeImage() {
        if (layoutPending) {
            onGlobalLayout()
        }
        cameraController?.start()
        resetCaptureState()
    }

    private fun returnImageResult(uri: Uri) {
        // Disabling the callback first means a later back press is not answered with a second,
        // null result after the real Uri has been posted.
        backPressCallback?.isEnabled = false
        setFragmentResult(
            "camera_capture",
            bundleOf("fileUri" to uri)
        )
        findNavController().popBackStack()
    }

    private fun showDescriptionText(fragment: TorvenorMLCameraFragment) {
        fragment.errorLayout.visibility = View.GONE
        fragment.descriptionView.visibility = View.VISIBLE
        fragment.descriptionView.text = fragment.descriptionText
    }

    /**
     * Shows a prompt after 1500 ms and switches which arrow icon is visible based on the icon's
     * id; a null icon or an unmatched id hides both.
     */
    fun showDelayedMessage(view: TextView, message: String, icon: View?) {
        // Only the message already shown is skipped; because lastMessage changes only when the
        // posted block runs, repeated calls with the same text during those 1500 ms each post
        // another update.
        if (message == lastMessage) return
        val fragment = this
        Handler(Looper.getMainLooper()).postDelayed({
            fragment.lastMessage = message
            view.text = message

            when (icon?.id) {
                R.id.torvenor_direction_icon -> {
                    fragment.directionIcon.visibility = View.VISIBLE
                    fragment.directionLeftIcon.visibility = View.GONE
                }

                R.id.torvenor_direction_left -> {
                    fragment.directionLeftIcon.visibility = View.VISIBLE
                    fragment.directionIcon.visibility = View.GONE
                }

                else -> {
                    fragment.directionIcon.visibility = View.GONE
                    fragment.directionLeftIcon.visibility = View.GONE
                }
            }
        }, 1500)
    }

    override fun log(message: String) {
        Log.e("Torvenor", "ML_Camera $message")
    }

    /**
     * Binds to the fragment's own lifecycle rather than the view's, so CameraX stops the use cases
     * when the fragment itself stops.
     */
    override fun bindPreview(cameraProvider: ProcessCameraProvider, cameraSelector: CameraSelector, preview: Preview) {
        cameraProvider.bindToLifecycle(this, cameraSelector, preview)
    }

    override fun bindUseCases(
        cameraProvider: ProcessCameraProvider,
        cameraSelector: CameraSelector,
        imageCapture: ImageCapture,
        imageAnalysis: ImageAnalysis,
    ) {
        cameraProvider.bindToLifecycle(this, cameraSelector, imageCapture, imageAnalysis)
    }

    override fun onImageCaptured(imageUri: Uri) {
        // A capture started by triggerCapture is dropped and the preview restarts.
        if (retakeRequested) {
            retakeRequested = false
            retakeImage()
        } else {
            this.imageUri = imageUri
            // The overlay removed by showRetakeView has to be added back before the next preview,
            // so layoutPending is set here.
            layoutPending = true
            captureText.visibility = View.GONE
            imagePreview.visibility = View.VISIBLE
            imagePreview.setImageURI(this.imageUri)
            showRetakeView()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A system back press posts a null fileUri result and pops this destination, disabling
        // itself first so it handles only one press.
        backPressCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                isEnabled = false
                setFragmentResult("camera_capture", bundleOf("fileUri" to null))
                this@TorvenorMLCameraFragment.findNavController().popBackStack()
            }
        }
        // Passing this ties the callback to the fragment's lifecycle, so it is active only while
        // the fragment is at least STARTED.
        requireActivity().onBackPressedDispatcher.addCallback(this, backPressCallback!!)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        mActivity = requireActivity() as AppCompatActivity
        val view = inflater.inflate(
            R.layout.fragment_torvenor_ml_camera,
            container,
            false
        )
        // Order matters: the configuration must be loaded before bindViews reads
        // faceDetectionRequired and stepCount, and before the provider callback builds the
        // controller.
        loadConfig()
        initCameraProvider()
        bindViews(view)
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        cameraController?.stop()
    }

    /**
     * Runs once automatically through the tree observer and afterwards by hand whenever
     * layoutPending is set; the listener is removed at the start so that changing the layout
     * params below does not trigger it again.
     */
    override fun onGlobalLayout() {
        layoutPending = false
        previewView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        // Pins the preview to its measured pixel size, and the overlay is added with the same
        // params so the two cover the same area.
        previewView.layoutParams = previewView.layoutParams.apply {
            width = previewView.width
            height = previewView.height
        }

        // Place the overlay on top of the preview
        (previewView.parent as RelativeLayout).addView(
            faceOverlayView,
            previewView.layoutParams
        )

        // Calculate and set the circle radius
        val previewWidth = previewView.width
        val previewHeight = previewView.height
        val smallerDimension = Math.min(previewWidth, previewHeight)
        val cutOutPercent = 100
        // With cutOutPercent at 100 the radius is half the shorter side, for example 1080 by 1920
        // gives 1080 * 100 / 2 / 100 = 540 in integer math.
        val cutOutRadius = smallerDimension * cutOutPercent / 2 / 100
        faceOverlayView!!.setRadius(cutOutRadius)
        faceOverlayView!!.setMaskColor(0x77000000)
        // In the face flow without faceCaptured the frame gets the fixed face color; in every
        // other case it starts white.
        faceOverlayView!!.setDrawRectangle(faceDetectionRequired)
        if (faceDetectionRequired && !faceCaptured){
            faceOverlayView!!.setFrameColor(Color.parseColor("#0060AB"))
        } else {
            faceOverlayView!!.setFrameColor(Color.WHITE)
        }
        // Trigger the drawing of the custom view
        faceOverlayView!!.drawOverlay()
    }

    /**
     * Stops the camera only if it was ever built, and resets the head-pose challenges so that an
     * interrupted session does not keep partial progress.
     */
    override fun onPause() {
        super.onPause()
        if (cameraController != null) {
            cameraController!!.stop()
            resetLivenessFlags()
            // Only hide UI when not in crop flow
            if (!cropInProgress) updateCaptureState(null)
        }
    }

    /**
     * On the first resume layoutPending is false and the controller is usually still null, so
     * nothing happens until the layout and provider callbacks run.
     */
    override fun onResume() {
        super.onResume()
        // If crop is in progress, do nothing — wait for the result handler to finish handling
        if (cropInProgress) return

        if (layoutPending) onGlobalLayout()
        if (cameraController != null) {
            cameraController!!.start()
            resetCaptureState()
        }
    }

    /**
     * Opens the cropper for the captured image.
     * Documents get a fixed 4:2.5 crop window; selfies keep the current aspect settings.
     */
    fun startCrop(uri: Uri) {
        if (!faceDetectionRequired) {
            // A 4 to 2.5 ratio means a crop 800 px wide is 500 px tall.
            cropAspectX = 4f
            cropAspectY = 2.5f
            cropFixedAspect = true
        }
        // 203 is the only code handleCropResult acts on, so the two values have to stay equal.
        pendingRequestCode = 203
        cropInProgress = true
        // Started through the launcher registered in mCropActivity, which delivers the result to
        // handleCropResult.
        CropImage.activity(imageUri)
            .setAspectRatio(cropAspectX, cropAspectY)
            .setFixAspectRatio(cropFixedAspect)
            .setGuidelines(CropImageView.Guidelines.ON)
            .start(mCropActivity, mActivity, this)
    }

    /**
     * Handles the result of the crop operation.
     *
     * Flow:
     *  - Gets the crop result from the crop activity.
     *  - If cropping was successful, a second side is expected and has not been captured yet:
     *      - Marks back side image as captured.
     *      - Resets the capture screen for the remaining side.
     *  - Otherwise:
     *      - Returns the cropped image URI as the result.
     */

    fun handleCropResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode == 203) {
            // The crop result is read before the result code is checked.
            val result = CropImage.getActivityResult(intent)
            // On a cancelled or failed crop nothing is returned, and cropInProgress is cleared so
            // onResume restarts the camera.
            if (resultCode == Activity.RESULT_OK) {
                val resultUri = result.uri
                // True only for the first successful crop in document mode with cropAfterCapture
                // set; for example, the first crop returns to capture with the label switched to
                // "Back Side", and the second crop returns its Uri.
                val needBothSides = cropAfterCapture && !backSideCaptured && !faceDetectionRequired

                if (needBothSides) {
                    backSideCaptured = true
                    // Reset flag so user can continue capture flow
                    cropInProgress = false
                    // Clearing cropInProgress before the reset keeps onPause and onResume working
                    // normally for the second capture.
                    resetCaptureState()
                } else {
                    returnImageResult(resultUri)
                }
            } else {
                cropInProgress = false
            }
        }
    }

    /**
     * Runs the face-detection liveness flow.
     *
     * @param results Detected faces from ML Kit.
     * @param livenessType The challenge emitted by the liveness queue.
     * @return always `true`.
     */
    fun checkLivenessStep(results: List<Face>, livenessType: LivenessType): Boolean {
        // Each detected face is checked in turn; only a face inside the overlay bounds can clear a
        // challenge, and any face outside them hides the direction prompt and resets the capture
        // label.
        for (result in results) {
            faceBoundingBox = result.boundingBox

            // For example, a shape of left 100, top 300, right 720, bottom 900 gives faceMaxRight
            // 400 and faceMaxBottom 500, and a face box of 150, 200, 380, 480 passes, since 150 >
            // 100, 200 < 300, 200 > 100, 480 < 500 and 380 < 400.
            if (faceBoundingBox.left > shapeBoundingBox.left && faceBoundingBox.top < shapeBoundingBox.top &&
                faceBoundingBox.top > 100 && faceMaxBottom > faceBoundingBox.bottom &&
                faceBoundingBox.right < faceMaxRight
            ) {
                textCaptureHide()
                directionLayout.visibility = View.VISIBLE
                faceOverlayView!!.setFrameColor(Color.parseColor("#0060AB"))
                // Yaw of at least 25 clears LOOK_LEFT and at most -25 clears LOOK_RIGHT, while
                // pitch of at least 8 or at most -8 clears LOOK_UP or LOOK_DOWN; each branch
                // counts only when it matches the challenge passed in.
                if (result.headEulerAngleY >= 25 && livenessType == LivenessType.LOOK_LEFT) {
                    progressDirection.visibility = View.GONE
                    directionLeftIcon.visibility = View.GONE
                    lookLeftPending = false
                    StepFeedback.play(mActivity)
                } else if (result.headEulerAngleY <= -25 && livenessType == LivenessType.LOOK_RIGHT) {
                    lookRightPending = false
                    directionIcon.visibility = View.GONE
                    StepFeedback.play(mActivity)
                } else if (result.headEulerAngleX >= 8 && livenessType == LivenessType.LOOK_UP) {
                    lookUpPending = false
                    StepFeedback.play(mActivity)
                } else if (result.headEulerAngleX <= -8 && livenessType == LivenessType.LOOK_DOWN) {
                    lookDownPending = false
                    StepFeedback.play(mActivity)
                } else {
                    // Smile is tested only when none of the head-turn conditions matched in this
                    // frame, and only if ML Kit returned a smiling probability, which needs
                    // classification enabled.
                    val smileProb = result.smilingProbability
                    if (smileProb != null && smileProb >= 0.7 && livenessType == LivenessType.SMILE) {
                        smilePending = false
                        StepFeedback.play(mActivity)
                    }
                }
                if (livenessType == LivenessType.EYE_BLINK) {
                    val leftEyeOpenProb = result.leftEyeOpenProbability
                    val rightEyeOpenProb = result.rightEyeOpenProbability
                    // A blink is taken as both eye-open probabilities at or below 0.4 in the same
                    // frame; if either value is missing, no blink is recorded.
                    if (leftEyeOpenProb != null && leftEyeOpenProb <= 0.4 && rightEyeOpenProb != null && rightEyeOpenProb <= 0.4) {
                        eyeBlinkDone = true
                        StepFeedback.play(mActivity)
                    }
                }

                // At least one step passed and the face looks straight at the camera
                val stepDone =
                    !(smilePending && lookDownPending && lookUpPending && lookLeftPending && lookRightPending && !eyeBlinkDone) &&
                            (result.headEulerAngleY > -10 && result.headEulerAngleY < 15) &&
                            (result.headEulerAngleX > -10 && result.headEulerAngleX < 15)

                // Because stepDone needs only one passed challenge, the auto capture can fire
                // while other selected challenges are still pending.
                if (stepDone && autoCaptureEnabled) triggerCapture()

            } else {
                directionLayout.visibility = View.GONE
                updateCaptureState(null)
            }
        }
        // The result does not depend on the checks.
        return true
    }

    /** Resets per-capture liveness flags to initial values. */
    fun resetLivenessFlags() {
        lookLeftPending = true
        lookRightPending = true
        smilePending = true
        lookDownPending = true
        lookUpPending = true
    }

    /**
     * Randomly selects a subset of liveness actions from a list.
     *
     * @param allSteps List of all possible liveness actions.
     * @param count Number of actions to pick.
     * @return List of selected actions.
     */
    fun pickRandomSteps(allSteps: ArrayList<LivenessType>, count: Int): ArrayList<LivenessType> {
        // When all steps are requested the same list object is returned, not a copy.
        if (count >= allSteps.size) return allSteps
        val picked = ArrayList<LivenessType>()
        val random = Random
        val size = allSteps.size
        // Draws at random and rejects repeats until count distinct steps are picked; the loop ends
        // because the candidates are distinct and count is below their number, and a count of zero
        // or less returns an empty list.
        while (picked.size < count) {
            val randomStep = allSteps[random.nextInt(size)]
            if (!picked.contains(randomStep)) {
                picked.add(randomStep)
            }
        }
        return picked
    }

    /** Displays a description message to the user, if available. */
    fun showDescriptionIfAny() {
        // Blank or whitespace-only descriptions are skipped; the update is posted to the main
        // looper.
        if (descriptionText != null && descriptionText!!.trim().isNotEmpty()) {
            Handler(Looper.getMainLooper()).post { showDescriptionText(this) }
        }
    }

    /**
     * Called when faces are detected in the preview.
     * Handles liveness challenges and determines if capture can be enabled.
     *
     * @param results List of detected faces.
     */
    override fun onFacesDetected(results: List<Face>) {
        // With liveness on, the first selected challenge still pending becomes the active one, in
        // the fixed order blink, smile, right, up, down, left, whatever order pickRandomSteps drew
        // them in.
        if (results.isNotEmpty() && livenessRequired) {
            when {
                !eyeBlinkDone && selectedLivenessSteps.contains(LivenessType.EYE_BLINK) -> {
                    showDelayedMessage(messageText, "Blink your eyes", null)
                    checkLivenessStep(results, LivenessType.EYE_BLINK)
                }

                smilePending && selectedLivenessSteps.contains(LivenessType.SMILE) -> {
                    showDelayedMessage(messageText, "Smile please", null)
                    checkLivenessStep(results, LivenessType.SMILE)
                }

                lookRightPending && selectedLivenessSteps.contains(LivenessType.LOOK_RIGHT) -> {
                    showDelayedMessage(messageText, "Look over right shoulder", directionIcon)
                    checkLivenessStep(results, LivenessType.LOOK_RIGHT)
                }

                lookUpPending && selectedLivenessSteps.contains(LivenessType.LOOK_UP) -> {
                    showDelayedMessage(messageText, "Look up side", null)
                    checkLivenessStep(results, LivenessType.LOOK_UP)
                }

                lookDownPending && selectedLivenessSteps.contains(LivenessType.LOOK_DOWN) -> {
                    showDelayedMessage(messageText, "Look down Side", null)
                    checkLivenessStep(results, LivenessType.LOOK_DOWN)
                }

                lookLeftPending && selectedLivenessSteps.contains(LivenessType.LOOK_LEFT) -> {
                    showDelayedMessage(messageText, "Look left Side", directionLeftIcon)
                    checkLivenessStep(results, LivenessType.LOOK_LEFT)
                }

                else -> {
                    // Once no selected challenge is pending, auto capture still waits for a
                    // straight face through checkLivenessStep; after triggerCapture has switched
                    // it off, the user gets the manual capture button instead.
                    if (autoCaptureEnabled) {
                        checkLivenessStep(results, LivenessType.UNKNOWN)
                    } else {
                        directionLayout.visibility = View.GONE
                        directionIcon.visibility = View.GONE
                        directionLeftIcon.visibility = View.GONE
                        captureButton.show()
                        if (isAnyFaceInsideShape(results)) updateCaptureState(results)
                        else updateCaptureState(null)
                    }
                }
            }
        } else {
            // Without liveness, or with no faces in the frame, only the position check decides
            // whether the selfie prompt or the mode's default state is shown.
            directionLayout.visibility = View.GONE
            if (isAnyFaceInsideShape(results)) updateCaptureState(results)
            else updateCaptureState(null)
        }
    }

    /**
     * Checks whether any of the detected faces lie within the overlay shape's bounding box.
     *
     * @param results List of detected faces.
     * @return true if at least one face is inside the shape, false otherwise.
     */
    fun isAnyFaceInsideShape(results: List<Face>): Boolean {
        // Uses the same five conditions as checkLivenessStep, so a face that passes here would
        // also count for the challenges there; an empty list gives false.
        return results.any { face ->
            face.boundingBox.left > this.shapeBoundingBox.left &&
                    face.boundingBox.top < this.shapeBoundingBox.top &&
                    face.boundingBox.top > 100 &&
                    this.faceMaxBottom > face.boundingBox.bottom &&
                    face.boundingBox.right < this.faceMaxRight
        }
    }

    /**
     * Triggers an automatic capture from the liveness check and turns auto capture off.
     */
    fun triggerCapture() {
        // Returns quietly before the controller exists; otherwise the flags are set before the
        // capture call so that onImageCaptured sees retakeRequested.
        val controller = cameraController ?: return
        retakeRequested = true
        autoCaptureEnabled = false
        controller.capture()
    }

    override fun onShapeChanged(shapeRect: RectF) {
        shapeBoundingBox = shapeRect
        // The shape's right and bottom edges are divided by 1.8 and rounded, for example a bottom
        // of 900 gives 500 and a right of 720 gives 400.
        faceMaxBottom = (this.shapeBoundingBox.bottom / 1.8).roundToInt()
        faceMaxRight = (this.shapeBoundingBox.right / 1.8).roundToInt()
    }

    /** Displays error message(s) to the user, if available. */
    fun showErrorIfAny() {
        // Only errorMessage1 decides whether errors are shown; when it is set, errorMessage2 is
        // shown beside it.
        if (errorMessage1 != null && errorMessage1!!.trim().isNotEmpty()) {
            Handler(
                Looper.getMainLooper()
            ).post { showErrorMessages(this) }
        }
    }

    /** Shows all configured error messages in the UI. */
    private fun showErrorMessages(fragment: TorvenorMLCameraFragment) {
        // Errors and the description share the same area, so showing one hides the other.
        descriptionView.visibility = View.GONE
        errorLayout.visibility = View.VISIBLE
        messageText1.text = fragment.errorMessage1

        messageText2.text = fragment.errorMessage2
    }

    /** Initializes the list of all possible liveness actions. */
    fun initAllLivenessSteps() {
        // Clearing first means repeated calls leave exactly one entry per challenge, which
        // pickRandomSteps relies on to finish.
        allLivenessSteps.clear()
        allLivenessSteps.add(LivenessType.EYE_BLINK)
        allLivenessSteps.add(LivenessType.LOOK_DOWN)
        allLivenessSteps.add(LivenessType.LOOK_LEFT)
        allLivenessSteps.add(LivenessType.LOOK_RIGHT)
        allLivenessSteps.add(LivenessType.LOOK_UP)
        allLivenessSteps.add(LivenessType.SMILE)
    }

    /** Hide Text Capture view */
    private fun textCaptureHide() {
        captureText.visibility=View.GONE
    }
    /**
     * Updates the capture button state and instructions
     * according to face detection results.
     *
     * @param results List of detected faces.
     */
    fun updateCaptureState(results: List<Face>?) {
        // Picks the first matching state: faces in bounds, then document mode, then the face flow
        // without faceCaptured, and finally the face flow waiting for a face, where the button is
        // disabled and hidden and errors are shown.
        captureText.visibility=View.VISIBLE
        when {
            !results.isNullOrEmpty() -> {
                captureButton.setEnabled(true)
                try {
                    val theme = torvenorViewModel.getConfig().getTheme()
                    // Here the resource color takes priority over the hex color, the reverse of
                    // the button tint in bindViews; a bad hex value leaves the frame color
                    // unchanged.
                    if (theme?.primaryColor != null && (theme.primaryColor ?: 0) > 0) {
                        faceOverlayView!!.setFrameColor(resources.getColor(theme.primaryColor!!))
                    } else if (!TextUtils.isEmpty(theme?.primaryColorHex)) {
                        faceOverlayView!!.setFrameColor(Color.parseColor(theme?.primaryColorHex))
                    } else {
                        faceOverlayView!!.setFrameColor(Color.parseColor("#0060AB"))
                    }
                } catch (e: Exception) {
                    // Invalid theme colors are ignored
                }
                captureInstructionMsg = "Capture Selfie"
                captureText.setText(captureInstructionMsg)
                captureButton.show()
                showDescriptionIfAny()
            }
            !faceDetectionRequired -> {
                captureButton.setEnabled(true)
                // The label reads "Front Side" only while no side has been cropped and the back
                // side is not required by the configuration, and "Back Side" otherwise.
                captureInstructionMsg = if (!backSideCaptured && !backSideRequired) "Front Side" else "Back Side"
                captureText.textSize = 18f
                captureText.isAllCaps = true
                captureText.setText(captureInstructionMsg)
                captureButton.show()
                showDescriptionIfAny()
            }
            // Without live detection the user frames the face manually, so the button stays
            // enabled with the fixed face frame color.
            !faceCaptured -> {
                captureButton.setEnabled(true)
                faceOverlayView!!.setFrameColor(Color.parseColor("#0060AB"))
                captureInstructionMsg = "Position your face in the circle\n& capture Selfie"
                captureText.setText(captureInstructionMsg)
                captureButton.show()
                showDescriptionIfAny()
            }
            else -> {
                captureButton.setEnabled(false)
                captureInstructionMsg = "Position your face in the circle"
                captureText.setText(captureInstructionMsg)
                faceOverlayView!!.setFrameColor(Color.parseColor("#F5F5F5"))
                captureButton.hide()
                showErrorIfAny()
            }
        }
    }
}
