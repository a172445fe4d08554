/*
 * Runs an ML Kit camera preview with a frame overlay to capture either a face or a document, then
 * hands the image URI back to the host activity. onCreateView reads settings from the
 * activity-scoped view model and starts a FaceCaptureManager, whose face callback drives
 * onFacesDetected. onGlobalLayout attaches a FrameOverlayView once the preview has a size, and the
 * overlay reports its shape bounds through onShapeBoundsChanged for the framing checks. A capture
 * opens a review step; Proceed either finishes directly (face) or crops first (document) and then
 * returns the image with setResult. Back presses and camera errors return a cancel result instead.
 */
package com.torvenor.kyc_ml.mlkit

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
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.torvenor.digioimageprocess.cropper.CropImage
import com.torvenor.digioimageprocess.cropper.CropImageView

import databinding.FragmentMlCameraBinding

import feedback.GestureFeedback

import androidx.activity.result.contract.ActivityResultContracts


import `in`.torvenor.sdk.gateway.enums.ModuleType
import `in`.torvenor.sdk.gateway.model.TorvenorTheme

import kotlin.math.roundToInt

import overlay.FrameOverlayView

import kycmlres.ViewIds

import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetectorOptions

import viewmodel.MlCameraWorkFlowViewModel

class TorvenorMLCameraFragment : Fragment(), ViewTreeObserver.OnGlobalLayoutListener,
    FrameOverlayView.OnShapeBoundsListener {

    /** Host activity and view model */
    private lateinit var mActivity: AppCompatActivity
    /**
     * Scoped to the activity, so this instance is shared with whatever else in that activity uses
     * the view model. It supplies the capture config, the theme and the face/document choice, and
     * it holds the image URI that Proceed, cropImage and finishWithResult read.
     */
    private lateinit var mlCameraWorkFlowViewModel: MlCameraWorkFlowViewModel

    /** ML Kit camera manager */
    private var mlKitCamera: FaceCaptureManager? = null
    /**
     * Starts at -1. initFromViewModel sets it to 0, and startFaceDetection then replaces it with 1
     * xor the face-capture bit before passing it to setCameraId.
     */
    private var lensFacing: Int = -1

    /** Gesture parameters */
    private var selfieMode: Boolean = false
    /**
     * Number of gestures that pickGestures draws from the six in gesturesList. initFromViewModel
     * sets it to 1, so one gesture is chosen at random.
     */
    private var gestureCount: Int = 0
    /**
     * When true, checkGestures calls takePhoto once a gesture is done and the head is straight.
     * takePhoto clears it, so later frames cannot fire a second automatic shot. initFromViewModel
     * copies selfieMode into it.
     */
    private var autoCaptureEnabled = false
    /**
     * Read from the view model. It chooses between the face flow (circle overlay, gestures,
     * Proceed finishing directly) and the document flow (side labels, fixed-ratio crop).
     */
    private var faceCapture = false
    /**
     * Combined with faceCapture, it decides three things: the detection type sent to the camera,
     * the branch taken in updateInstructions, and the first frame color set in onGlobalLayout.
     */
    private var faceRequired = false
    /**
     * These three flags track document sides. onCropResult stores a crop as the front until
     * backSideDone or isBackSide is set. It returns to live capture for a second side only when
     * needsBackSide is true and backSideDone is still false.
     */
    private var isBackSide = false
    private var needsBackSide = false
    private var backSideDone = false

    /** Crop control */
    private var isCropping = false
    /**
     * Defaults give a free 1 to 1 crop. cropImage switches documents to a fixed 4 to 2.5 ratio.
     */
    private var cropAspectX = 1.0f
    private var cropAspectY = 1.0f
    private var cropFixed = false
    /**
     * Registered in a field initializer, so registration happens while the fragment is being
     * constructed, before it is created. The callback passes the current requestCode to
     * onCropResult and then resets it to -1. requestCode is declared further down, but the lambda
     * reads it only when a result arrives, after every field has been initialized.
     */
    private val cropLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            onCropResult(requestCode, result.resultCode, result.data)
            requestCode = -1
        }
    /**
     * cropImage sets this to 203 just before launching the cropper. onCropResult ignores any other
     * value.
     */
    private var requestCode = -1

    /** Title/subtitle */
    private var titleText: String? = null
    /**
     * Filled from the capture config. showTitleText and showSubtitleText switch between the title
     * and the two subtitle lines, and they skip null or blank text.
     */
    private var subtitleText: String? = null
    private var subtitleTwoText: String? = null

    /** Eye blink state */
    private var eyesClosed: Boolean = false

    /** Image results */
    private var frontImageUri: Uri? = null
    /**
     * Filled by onCropResult. A crop counts as the front while neither backSideDone nor isBackSide
     * is set; otherwise it is stored here.
     */
    private var backImageUri: Uri? = null

    /** Layout state */
    private var layoutPending = false

    /** Detected gesture variables */
    private lateinit var faceBoundingBox: Rect
    /**
     * Assigned only by onShapeBoundsChanged, and read by checkGestures and hasFaceInFrame. The
     * overlay must therefore report its bounds before the first face list is checked, because
     * reading an unassigned lateinit property throws.
     */
    private lateinit var shapeBoundingBox: RectF
    /**
     * The shape's bottom and right edges divided by 1.2 and rounded. A face box must stay above
     * and to the left of these limits.
     */
    private var frameBottom = 0
    private var frameRight = 0
    private var frameLocked = false
    /**
     * Set by takePhoto before the picture is taken, so that onImageUriReceived can tell an
     * automatic shot from a Capture button shot.
     */
    private var autoCapturePending = false
    private var pendingUri: Uri? = null
    /**
     * Holds the prompt that showMessageDelayed last displayed. resetUi clears it so the same
     * prompt can be shown again after a restart.
     */
    private var lastMessage = ""

    /**
     * Every branch of updateInstructions assigns this text right before putting it into the
     * instruction view.
     */
    private lateinit var captureInstructionMsg: String

    /**
     * View Binding
     */
    private lateinit var torvenorMlCameraFragmentBinding: FragmentMlCameraBinding
    /**
     * Created in setupViews. It is attached to the preview's parent only in onGlobalLayout, and
     * removePreview detaches it again.
     */
    private lateinit var frameView: FrameOverlayView

    /**
     * This Enum defines types of gestures that can be done on any time
     * this Enum will be used in picking gestureList
     */
    enum class GestureType {
        /**
         * After every picked gesture is done, checkGestures receives UNKNOWN. No gesture branch
         * can clear a flag then, so only the straight-head auto-capture test acts.
         */
        LOOK_RIGHT,
        LOOK_LEFT,
        LOOK_UP,
        LOOK_DOWN,
        SMILE,
        EYE_BLINK,
        UNKNOWN
    }

    /**
     * All gestures that can be picked
     */
    private val gesturesList = ArrayList<GestureType>()

    /** Pending gesture flags, cleared once the gesture is detected */
    private var lookRightPending = true
    /**
     * Each flag starts true. checkGestures clears a flag only while its own gesture is the one
     * being asked for, and resetGestureFlags sets all of them back to true on pause and when the
     * review opens.
     */
    private var lookLeftPending = true
    private var lookDownPending = true
    private var lookUpPending = true
    private var smilePending = true

    /**
     * Chosen in setupViews by pickGestures. onFacesDetected treats any gesture missing from this
     * list as already done.
     */
    private var selectedGestures = ArrayList<GestureType>()

    /**
     * Back press handler that cancels the capture
     */
    private var onBackPress: OnBackPressedCallback? = null

    /**
     * Registers the back callback with this fragment as its lifecycle owner, so it is active only
     * while the fragment is started and is removed on destroy. The handler disables itself before
     * returning the -1000 cancel result, so a second back press takes normal dispatch.
     * startFaceDetection, restartDetection and onResume call the handler directly to abort after
     * errors.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mlCameraWorkFlowViewModel =
            ViewModelProvider(requireActivity()).get(MlCameraWorkFlowViewModel::class.java)
        onBackPress = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                isEnabled = false
                returnResult(
                    -1000,
                    "User cancelled image capture.",
                    -1000,
                    ""
                )
            }
        }
        requireActivity().onBackPressedDispatcher.addCallback(this, onBackPress!!)
    }

    /**
     * In this overridden method we are inflating layout, starting the camera and
     * loading gestures if enabled
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The host is cast without a check, so this fragment needs an AppCompatActivity; any other
        // host makes the cast throw.
        mActivity = (activity as AppCompatActivity)
        torvenorMlCameraFragmentBinding = FragmentMlCameraBinding.inflate(inflater, container, false)
        // Must run first, because startFaceDetection reads selfieMode, faceCapture and
        // faceRequired to configure the camera.
        initFromViewModel()
        startFaceDetection()
        setupViews()
        return torvenorMlCameraFragmentBinding.root
    }

    private fun setupViews() {
        // The listener waits for the preview's first layout pass, when its width and height are
        // known, before onGlobalLayout sizes and attaches the overlay.
        torvenorMlCameraFragmentBinding.previewView.viewTreeObserver.addOnGlobalLayoutListener(this)
        frameView = FrameOverlayView(mActivity, this)

        // Capture Button
        torvenorMlCameraFragmentBinding.btnCapture.visibility = View.GONE

        // Instructions
        torvenorMlCameraFragmentBinding.instructionLayout.visibility = View.GONE
        // Passing null picks the branch from faceCapture and faceRequired alone. Documents get the
        // side label. Face capture with faceRequired gets a disabled, hidden Capture button and
        // the subtitle texts.
        updateInstructions(null)

        //Set Click Listeners
        setupClickListeners()

        //Set BG Texts
        torvenorMlCameraFragmentBinding.txtTitle.visibility = View.GONE
        torvenorMlCameraFragmentBinding.subtitleLayout.visibility = View.GONE

        showSubtitleText()

        // In face mode, all six gestures are loaded and gestureCount of them are picked. With the
        // count of 1 set in initFromViewModel, that is a single random gesture.
        if (faceCapture) {
            captureInstructionMsg = "Position your face in the circle"
            loadGestures()
            updateInstructions(null)
            selectedGestures = pickGestures(gesturesList, gestureCount)
        }
        try {
            val theme: TorvenorTheme? = mlCameraWorkFlowViewModel.getTheme()
            // A positive primaryColor is used as a color resource id. A non-empty hex value is
            // applied afterwards and so takes precedence. If parsing or the resource lookup
            // throws, the empty catch keeps whatever tints were already applied.
            if (theme != null && (theme.primaryColor ?: 0) > 0) {
                val csl: ColorStateList? = ContextCompat.getColorStateList(
                    requireContext(),
                    theme.primaryColor!!
                )
                torvenorMlCameraFragmentBinding.btnCapture.backgroundTintList = csl
                torvenorMlCameraFragmentBinding.btnRetry.backgroundTintList = csl
                torvenorMlCameraFragmentBinding.btnProceed.backgroundTintList = csl
            }
            if (!TextUtils.isEmpty(mlCameraWorkFlowViewModel.getTheme()?.primaryColorHex)) {
                val csl = ColorStateList.valueOf(
                    Color.parseColor(
                        mlCameraWorkFlowViewModel.getTheme()?.primaryColorHex
                    )
                )
                torvenorMlCameraFragmentBinding.btnCapture.backgroundTintList = csl
                torvenorMlCameraFragmentBinding.btnRetry.backgroundTintList = csl
                torvenorMlCameraFragmentBinding.btnProceed.backgroundTintList = csl
            }
        } catch (e: Exception) {
        }
    }

    private fun startFaceDetection() {
        try {
            // Selfie mode asks for smile and eye-open scores, otherwise no classification.
            val classificationMode = if (selfieMode) {
                FaceDetectorOptions.CLASSIFICATION_MODE_ALL
            } else {
                FaceDetectorOptions.CLASSIFICATION_MODE_NONE
            }
            val faceCaptureBit = if (faceCapture) 1 else 0
            // The "Face_Detection" type is sent only for face capture with faceRequired. Documents
            // and optional-face capture send "NOT_REQUIRED".
            val detectionType = if (faceCaptureBit != 0 && faceRequired) {
                "Face_Detection"
            } else {
                "NOT_REQUIRED"
            }
            // Face capture gives 1 xor 1 = 0 and document capture gives 1 xor
            // 0 = 1. This overwrites the 0 set in initFromViewModel.
            lensFacing = (1 xor faceCaptureBit)
            // The manager gets the overlay, the preview and the detection settings. Every
            // detection result comes back to this fragment through onFacesDetected.
            mlKitCamera = FaceCaptureManager.Builder()
                .setActivity(mActivity)
                .setCameraId(lensFacing)
                .setGraphicOverlay(torvenorMlCameraFragmentBinding.torvenorGraphicOverlay)
                .setPreviewView(torvenorMlCameraFragmentBinding.previewView)
                .setDetectionType(detectionType)
                .setCameraLivePort(selfieMode)
                .setClassificationMode(classificationMode)
                .setFaceDetectedCallback { list ->
                    onFacesDetected(list)
                }
                .build()
            mlKitCamera?.start()
        } catch (e: Exception) {
            // If the camera cannot be built or started, the message is shown and the whole capture
            // is cancelled through the back handler. That handler sets the -1000 result and
            // finishes the activity.
            Toast.makeText(requireContext(), e.message ?: "Something went wrong", Toast.LENGTH_SHORT)
                .show()
            onBackPress?.handleOnBackPressed()
        }
    }

    private fun setupClickListeners() {
        // Proceed with the captured image
        torvenorMlCameraFragmentBinding.btnProceed.setOnClickListener {
            // For faces, Proceed returns the image at once only when selfieMode is false; with
            // selfieMode true, this listener does nothing. Documents go to the cropper first, and
            // nothing happens if no URI has been stored.
            if (faceCapture) {
                if (!selfieMode) {
                    finishAfterBack()
                }
            } else {
                val imageUri = mlCameraWorkFlowViewModel.getImageUri()
                if (imageUri != null) {
                    cropImage(imageUri)
                }
            }
        }

        // Retry Listeners
        torvenorMlCameraFragmentBinding.btnRetry.setOnClickListener {
            // Retry leaves the review. It reattaches the overlay when needed, starts the camera
            // again and restores the live UI.
            restartDetection()
        }

        // Capture Listeners
        torvenorMlCameraFragmentBinding.btnCapture.setOnClickListener {
            // A button press leaves autoCapturePending false, so the URI takes the review path in
            // onImageUriReceived. Capture errors are only logged, and the screen stays as it is.
            mlKitCamera?.takePicture(
                { uri -> onImageUriReceived(uri) }
            ) { error ->
                Log.d("TAG", "initializeOnClick: ".plus(error))
            }
        }

        // Back Listeners
        torvenorMlCameraFragmentBinding.btnBack.setOnClickListener {
            // Routed through the activity so that the registered OnBackPressedCallback handles it
            // exactly like a system back press.
            mActivity.onBackPressed()
        }
    }

    /**
     * Fills the list of gestures that can be picked
     */
    private fun loadGestures() {
        // The list is cleared first so that a repeat call does not add duplicates, which would
        // skew the random pick.
        gesturesList.clear()
        gesturesList.add(GestureType.EYE_BLINK)
        gesturesList.add(GestureType.LOOK_DOWN)
        gesturesList.add(GestureType.LOOK_LEFT)
        gesturesList.add(GestureType.LOOK_RIGHT)
        gesturesList.add(GestureType.LOOK_UP)
        gesturesList.add(GestureType.SMILE)
    }

    /**
     * Only the texts and faceCapture come from the view model. lensFacing, selfieMode,
     * gestureCount, faceRequired and the side flags get fixed values here.
     */
    private fun initFromViewModel() {
        val captureConfig = mlCameraWorkFlowViewModel.getCaptureConfig()
        lensFacing = 0
        selfieMode = false
        gestureCount = 1
        titleText = captureConfig?.title
        subtitleText = captureConfig?.subtitle
        subtitleTwoText = captureConfig?.subtitleTwo
        faceCapture = mlCameraWorkFlowViewModel.isFaceCapture()
        needsBackSide = false
        isBackSide = false
        faceRequired = true
        autoCaptureEnabled = selfieMode
    }

    /**
     * Handled face detection callback
     */
    private fun onFacesDetected(list: List<Face>?) {
        // A null or empty list, or selfieMode being false, skips the gesture chain. In that case
        // only the framing guidance at the bottom runs.
        if (list != null && list.size > 0 && selfieMode) {  // selfie mode
            // Gestures are prompted in a fixed order: blink, smile, look right, look up, look
            // down, look left. A gesture missing from selectedGestures is skipped. A picked one
            // counts as done once eyesClosed is true or its flag has been cleared.
            if (eyesClosed or !selectedGestures.contains(GestureType.EYE_BLINK)) {
                if (!smilePending or !selectedGestures.contains(GestureType.SMILE)) {
                    if (!lookRightPending or !selectedGestures.contains(GestureType.LOOK_RIGHT)) {
                        if (!lookUpPending or !selectedGestures.contains(GestureType.LOOK_UP)) {
                            if (!lookDownPending or !selectedGestures.contains(GestureType.LOOK_DOWN)) {
                                if (!lookLeftPending or !selectedGestures.contains(GestureType.LOOK_LEFT)) {
                                    // Once every gesture is done, auto-capture runs through
                                    // checkGestures with UNKNOWN. Without auto-capture, the
                                    // guidance is hidden and Capture is shown for a manual shot.
                                    if (autoCaptureEnabled) {
                                        checkGestures(list, GestureType.UNKNOWN)
                                    } else {
                                        // Gestures completed -> Hide all guidance UIs
                                        torvenorMlCameraFragmentBinding.gestureLayout.visibility = View.GONE
                                        torvenorMlCameraFragmentBinding.imgLookRight.visibility = View.GONE
                                        torvenorMlCameraFragmentBinding.imgLookLeft.visibility = View.GONE
                                        torvenorMlCameraFragmentBinding.btnCapture.visibility = View.VISIBLE // Show the capture button

                                        // The face list is passed to updateInstructions only when
                                        // at least one face lies inside the frame limits. The
                                        // theme frame color and the enabled Capture button
                                        // therefore appear only for a framed face.
                                        val isFaceInFrame = hasFaceInFrame(list)

                                        if (isFaceInFrame) {
                                            updateInstructions(list)
                                        } else {
                                            updateInstructions(null)
                                        }
                                    }
                                } else {
                                    showMessageDelayed(
                                        torvenorMlCameraFragmentBinding.torvenorTxtMessage,
                                        "Look left Side",
                                        torvenorMlCameraFragmentBinding.imgLookLeft
                                    )
                                    checkGestures(list, GestureType.LOOK_LEFT)
                                }
                            } else {
                                showMessageDelayed(torvenorMlCameraFragmentBinding.torvenorTxtMessage, "Look down Side", null)
                                checkGestures(list, GestureType.LOOK_DOWN)
                            }
                        } else {
                            showMessageDelayed(torvenorMlCameraFragmentBinding.torvenorTxtMessage, "Look up side", null)
                            checkGestures(list, GestureType.LOOK_UP)
                        }
                    } else {
                        showMessageDelayed(
                            torvenorMlCameraFragmentBinding.torvenorTxtMessage,
                            "Look over right shoulder",
                            torvenorMlCameraFragmentBinding.imgLookRight
                        )
                        checkGestures(list, GestureType.LOOK_RIGHT)
                    }
                } else {
                    showMessageDelayed(torvenorMlCameraFragmentBinding.torvenorTxtMessage, "Smile please", null)
                    checkGestures(list, GestureType.SMILE)
                }
            } else {
                showMessageDelayed(torvenorMlCameraFragmentBinding.torvenorTxtMessage, "Blink your eyes", null)
                checkGestures(list, GestureType.EYE_BLINK)
            }
        } else {  // no face or not in selfie mode
            torvenorMlCameraFragmentBinding.gestureLayout.visibility = View.GONE
            // A null list, or one with no framed face, gives false. That drops updateInstructions
            // to its no-face branches.
            val isFaceInFrame = hasFaceInFrame(list)

            if (isFaceInFrame) {
                updateInstructions(list)
            } else {
                updateInstructions(null)
            }
        }
    }

    /**
     * Handles a captured image: an automatic capture restarts detection,
     * a manual capture is stored and shown for review
     */
    private fun onImageUriReceived(uri: Uri) {
        // autoCapturePending is set only by takePhoto, so an automatic capture lands here. The URI is
        // kept in pendingUri and detection restarts instead of showing the review screen.
        if (autoCapturePending) {
            autoCapturePending = false
            pendingUri = uri
            restartDetection()
            return
        }

        // A manual shot is saved in the view model, where Proceed and finishWithResult read it.
        // layoutPending tells the next retry or resume to reattach the overlay that removePreview
        // takes away.
        mlCameraWorkFlowViewModel.setImageUri(uri)
        layoutPending = true

        torvenorMlCameraFragmentBinding.txtCaptureInstruction.visibility = View.GONE
        removePreview()
    }

    /**
     * Checks each detected face against the frame and the expected gesture,
     * shows the guidance UI and takes a photo once a gesture is done and the head is straight
     */
    private fun checkGestures(list: List<Face>?, gesture: GestureType): Boolean {
        // Every face in the list is tested. A face counts as framed when its left edge is right of
        // the shape's left, its top lies between 100 and the shape's top, its bottom is above
        // frameBottom and its right edge is left of frameRight. For example, a shape right edge of
        // 1080 gives a frameRight of 900, so a box reaching 920 fails. Null entries are skipped,
        // and the method always returns true.
        for (entry in list ?: ArrayList()) {
            if (entry != null) {
                faceBoundingBox = entry.boundingBox // Face Border
                if (faceBoundingBox.left > shapeBoundingBox.left) {
                    if (faceBoundingBox.top < shapeBoundingBox.top) {
                        if (faceBoundingBox.top > 100) {
                            if (frameBottom > faceBoundingBox.bottom) {
                                if (faceBoundingBox.right < frameRight) {
                                    torvenorMlCameraFragmentBinding.txtCaptureInstruction.visibility = View.GONE
                                    torvenorMlCameraFragmentBinding.gestureLayout.visibility = View.VISIBLE
                                    frameView.setFrameColor(Color.parseColor("#0060AB"))
                                    // Only one of these branches runs per face. A yaw at or above 25
                                    // counts as LOOK_LEFT and at or below -25 as LOOK_RIGHT; a pitch
                                    // at or above 8 counts as LOOK_UP and at or below -8 as
                                    // LOOK_DOWN. The smile score is read only when none of these
                                    // matched.
                                    if (entry.headEulerAngleY >= 25f && gesture == GestureType.LOOK_LEFT) {
                                        torvenorMlCameraFragmentBinding.lookLeftHint.visibility = View.GONE
                                        torvenorMlCameraFragmentBinding.imgLookLeft.visibility = View.GONE
                                        lookLeftPending = false
                                        GestureFeedback.notifyGestureDetected(mActivity)

                                    } else if (entry.headEulerAngleY <= -25f && gesture == GestureType.LOOK_RIGHT) {
                                        lookRightPending = false
                                        torvenorMlCameraFragmentBinding.imgLookRight.visibility = View.GONE
                                        GestureFeedback.notifyGestureDetected(mActivity)

                                    } else if (entry.headEulerAngleX >= 8f && gesture == GestureType.LOOK_UP) {
                                        lookUpPending = false
                                        GestureFeedback.notifyGestureDetected(mActivity)

                                    } else if (entry.headEulerAngleX <= -8f && gesture == GestureType.LOOK_DOWN) {
                                        lookDownPending = false
                                        GestureFeedback.notifyGestureDetected(mActivity)

                                    } else if (entry.smilingProbability != null) {    // Smile
                                        if (entry.smilingProbability!! >= 0.7 && gesture == GestureType.SMILE) {
                                            smilePending = false
                                            GestureFeedback.notifyGestureDetected(mActivity)
                                        }
                                    }
                                    // A blink needs both eye-open probabilities to be non-null and at
                                    // most 0.4 in the same frame.
                                    if (gesture == GestureType.EYE_BLINK) {
                                        if (entry.rightEyeOpenProbability != null) {
                                            if (entry.rightEyeOpenProbability!! <= 0.4 && entry.leftEyeOpenProbability != null && entry.leftEyeOpenProbability!! <= 0.4) {
                                                eyesClosed = true
                                                GestureFeedback.notifyGestureDetected(mActivity)
                                            }
                                        }
                                    }
                                    // At least one gesture done and the head held straight
                                    if (!(lookRightPending && lookLeftPending && lookUpPending && lookDownPending && smilePending && !eyesClosed)) {
                                        // Straight means both yaw and pitch lie strictly between -10
                                        // and 15, so the window is wider on the positive side.
                                        if ((entry.headEulerAngleY > -10f) && (entry.headEulerAngleY < 15f) && (entry.headEulerAngleX > -10f) && (entry.headEulerAngleX < 15f)) {
                                            if (autoCaptureEnabled) {
                                                takePhoto()
                                            }
                                        }
                                    }
                                    // continue keeps a framed face away from the hide-and-reset
                                    // lines below, which are meant only for faces outside the
                                    // frame.
                                    continue
                                }
                            }
                        }
                    }
                }
                // An unframed face hides the gesture guidance and resets the instructions to the
                // no-face state. With several faces, the last one checked decides what stays
                // visible.
                torvenorMlCameraFragmentBinding.gestureLayout.visibility = View.GONE
                updateInstructions(null)
            }
        }
        return true
    }

    /**
     * Returns the screen to live capture. It hides the review, shows the gesture area, clears the
     * message and lastMessage so the next prompt is posted again, and shows the no-face
     * instructions.
     */
    private fun resetUi() {
        torvenorMlCameraFragmentBinding.reviewLayout.visibility = View.GONE
        torvenorMlCameraFragmentBinding.gestureLayout.visibility = View.VISIBLE
        torvenorMlCameraFragmentBinding.torvenorTxtMessage.text = ""
        torvenorMlCameraFragmentBinding.imgLookRight.visibility = View.GONE
        torvenorMlCameraFragmentBinding.imgLookLeft.visibility = View.GONE
        lastMessage = ""
        torvenorMlCameraFragmentBinding.instructionLayout.visibility = View.GONE
        updateInstructions(null)
    }

    /**
     * when live preview running we need to show guidance
     * if ui meant to be document or face capture
     */
    private fun updateInstructions(list: List<Face>?) {
        // Branch order matters. A non-empty list wins first, then document mode, then face mode
        // without faceRequired. The last branch covers a required face that is not framed: Capture
        // is disabled and hidden, and the subtitles replace the title.
        torvenorMlCameraFragmentBinding.txtCaptureInstruction.visibility = View.VISIBLE

        if (list != null && list.size > 0) {  // face detected
            torvenorMlCameraFragmentBinding.btnCapture.isEnabled = true
            try {
                // If the theme exists but primaryColor is null, the !! throws. The empty catch
                // then leaves the frame color unchanged, while the rest of the branch still runs.
                if (mlCameraWorkFlowViewModel.getTheme() != null && mlCameraWorkFlowViewModel.getTheme()?.primaryColor!! > 0) {
                    frameView.setFrameColor(
                        ContextCompat.getColor(
                            requireContext(),
                            mlCameraWorkFlowViewModel.getTheme()!!.primaryColor!!
                        )
                    )
                } else {
                    if (!TextUtils.isEmpty(mlCameraWorkFlowViewModel.getTheme()?.primaryColorHex)) {
                        frameView.setFrameColor(Color.parseColor(mlCameraWorkFlowViewModel.getTheme()?.primaryColorHex))
                    } else {
                        frameView.setFrameColor(Color.parseColor("#0060AB"))
                    }
                }
            } catch (_: Exception) {

            }
            captureInstructionMsg = "Capture Selfie"
            torvenorMlCameraFragmentBinding.txtCaptureInstruction.text = captureInstructionMsg
            torvenorMlCameraFragmentBinding.btnCapture.visibility = View.VISIBLE
            showTitleText()

        } else if (!faceCapture) {
            torvenorMlCameraFragmentBinding.btnCapture.isEnabled = true
            // The label switches to Back Side once the front crop is done (backSideDone) or when
            // isBackSide is set.
            captureInstructionMsg = if (backSideDone || isBackSide) {
                "Back Side"
            } else {
                "Front Side"
            }
            torvenorMlCameraFragmentBinding.txtCaptureInstruction.textSize = 18f
            torvenorMlCameraFragmentBinding.txtCaptureInstruction.isAllCaps = true
            torvenorMlCameraFragmentBinding.txtCaptureInstruction.text = captureInstructionMsg
            torvenorMlCameraFragmentBinding.btnCapture.visibility = View.VISIBLE
            showTitleText()
        } else if (!faceRequired) {
            // face not required
            torvenorMlCameraFragmentBinding.btnCapture.isEnabled = true
            frameView.setFrameColor(Color.parseColor("#0060AB"))
            captureInstructionMsg = "Position your face in the circle\n& capture Selfie"
            torvenorMlCameraFragmentBinding.txtCaptureInstruction.text = captureInstructionMsg
            torvenorMlCameraFragmentBinding.btnCapture.visibility = View.VISIBLE
            showTitleText()

        } else {
            torvenorMlCameraFragmentBinding.btnCapture.isEnabled = false
            captureInstructionMsg = "Position your face in the circle"
            torvenorMlCameraFragmentBinding.txtCaptureInstruction.text = captureInstructionMsg
            frameView.setFrameColor(Color.parseColor("#F5F5F5"))
            torvenorMlCameraFragmentBinding.btnCapture.visibility = View.GONE
            showSubtitleText()
        }
    }

    private fun takePhoto() {
        // Does nothing when no camera exists. Otherwise it sets autoCapturePending before the
        // picture call so the URI is routed to pendingUri, and clears autoCaptureEnabled so later
        // frames do not trigger another shot.
        mlKitCamera?.let { camera ->
            autoCapturePending = true
            autoCaptureEnabled = false

            camera.takePicture(
                { uri -> onImageUriReceived(uri) },
                { error -> Log.d("TAG", "initializeOnClick: ".plus(error)) }
            )
        }
    }

    /**
     * hide the capture button, show the review actions and remove the frame overlay
     */
    private fun removePreview() {
        // Hiding Capture is posted to the main looper, so it runs after the current main-thread
        // work. The review layout is shown immediately. The cast requires the preview's parent to
        // be a RelativeLayout, and removing the overlay is the reason layoutPending triggers a
        // reattach later.
        Handler(Looper.getMainLooper()).post {
            torvenorMlCameraFragmentBinding.btnCapture.visibility = View.GONE
        }
        torvenorMlCameraFragmentBinding.reviewLayout.visibility = View.VISIBLE
        val parent = torvenorMlCameraFragmentBinding.previewView.parent as RelativeLayout
        parent.removeView(frameView)
        resetGestureFlags()
    }

    /**
     * this time it will return [AppCompatActivity] result to Client app
     */
    private fun returnResult(sdkResultCode: Int, msg: String?, responseCode: Int, failingUrl: String?) {
        // Builds a result intent with the module name and a bundle of the message, both codes and
        // the failing URL. It then sets sdkResultCode as the activity result code and finishes the
        // host. The back handler passes -1000 for both codes and an empty failing URL.
        val responseIntent = Intent()
        responseIntent.putExtra("module", ModuleType.KYC_ML.toString())
        mlCameraWorkFlowViewModel.getSessionState()
        mlCameraWorkFlowViewModel.getSessionState()
        mlCameraWorkFlowViewModel.getSessionState()
        val bundle = bundleOf(
            "document_id" to "",
            "message" to msg,
            "last_state" to null,
            "screen_name" to null,
            "step" to null,
            "response_code" to sdkResultCode,
            "permissions" to emptyList<Any>(),
            "error_code" to responseCode,
            "failing_url" to failingUrl
        )
        responseIntent.putExtra("bundle", bundle)
        requireActivity().setResult(sdkResultCode, responseIntent)
        requireActivity().finish()
    }

    /**
     * this time it will return [AppCompatActivity] result to Client app
     */
    private fun finishWithResult() {
        // Only a non-null URI in the view model produces a RESULT_OK intent, carrying the URI
        // under "mediaFileUri". With no URI, the activity gets no result and is not finished.
        val sideUri = mlCameraWorkFlowViewModel.getImageUri()
        sideUri?.let {
            val responseIntent = Intent()
            responseIntent.putExtra("mediaFileUri", it)
            responseIntent.putExtra("module", ModuleType.KYC_ML.toString())
            requireActivity().setResult(Activity.RESULT_OK, responseIntent)
            requireActivity().finish()
        }
    }

    /**
     * Documents switch to a fixed 4 to 2.5 ratio, while faces keep the free 1 to 1 default.
     * requestCode and isCropping are set before launch so the result callback and onResume behave
     * correctly. The source is read again from the view model; the only caller passes that same
     * URI.
     */
    private fun cropImage(uri: Uri) {
        if (!faceCapture) {
            cropAspectX = 4F
            cropAspectY = 2.5F
            cropFixed = true
        }
        requestCode = 203
        isCropping = true
        CropImage.activity(mlCameraWorkFlowViewModel.getImageUri())
            .setAspectRatio(cropAspectX, cropAspectY)
            .setFixAspectRatio(cropFixed)
            .setGuidelines(CropImageView.Guidelines.ON)
            .start(cropLauncher, mActivity, this)
    }

    override fun onGlobalLayout() {
        // Runs once per registration because the listener removes itself. restartDetection and
        // onResume call it again when layoutPending is set. The preview's current size is fixed
        // into its layout params, and the overlay is added to the same parent with those params so
        // it covers the preview exactly.
        layoutPending = false
        torvenorMlCameraFragmentBinding.previewView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        val params = torvenorMlCameraFragmentBinding.previewView.layoutParams
        params.width = torvenorMlCameraFragmentBinding.previewView.width
        params.height = torvenorMlCameraFragmentBinding.previewView.height
        torvenorMlCameraFragmentBinding.previewView.layoutParams = params

        val parent = torvenorMlCameraFragmentBinding.previewView.parent as RelativeLayout
        parent.addView(frameView, torvenorMlCameraFragmentBinding.previewView.layoutParams)

        // Integer arithmetic: if the smaller side is 720, the radius is 720 * 100 / 2 / 100 = 360, which
        // is half that value with any remainder dropped.
        frameView.setRadius(
            torvenorMlCameraFragmentBinding.previewView.width.coerceAtMost(
                torvenorMlCameraFragmentBinding.previewView.height
            ) * 100 / 2 / 100
        )
        frameView.setMaskColor(0x77000000)
        frameView.setDrawCircle(faceCapture)
        // The frame starts in the accent color only for face capture without faceRequired. In
        // every other mode it is white until updateInstructions recolors it.
        if (faceCapture && !faceRequired) {
            frameView.setFrameColor(Color.parseColor("#0060AB"))
        } else {
            frameView.setFrameColor(Color.WHITE)
        }
        frameView.redraw()
    }

    private  fun onCropResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only requestCode 203 combined with RESULT_OK has any effect; a cancelled crop changes
        // nothing. Because initFromViewModel sets needsBackSide false, every successful crop goes
        // to finishAfterBack. The cropped URI replaces the raw one in the view model and is
        // returned.
        if (requestCode == 203) {
            val cropResult = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                val finalUri = cropResult.uri

                if (!backSideDone && !isBackSide) {
                    frontImageUri = finalUri
                } else {
                    backImageUri = finalUri
                }

                if (needsBackSide && !backSideDone && !faceCapture) {
                    // Preparing for the back side: backSideDone sends the next crop to
                    // backImageUri and makes the label read Back Side. isCropping is cleared so
                    // that onResume restarts the camera after the cropper closes.
                    backSideDone = true
                    isCropping = false
                    resetUi()
                } else {
                    mlCameraWorkFlowViewModel.setImageUri(finalUri)
                    finishAfterBack()
                }
            }
        }
    }

    private fun finishAfterBack() {
        // The back callback is disabled first, so a back press during finishing no longer sends
        // the cancel result.
        onBackPress?.isEnabled = false
        finishWithResult()
    }

    override fun onPause() {
        // Stops the camera and clears the gesture flags whenever a camera exists. Instructions are
        // reset only when no crop is running, so the review behind the cropper keeps its buttons.
        super.onPause()
        val camera = mlKitCamera
        if (camera != null) {
            camera.stop()
            resetGestureFlags()
            if (!isCropping) {
                updateInstructions(null)
            }
        }
    }

    private fun restartDetection() {
        try {
            // A retry leaves the review, so a crop that was cancelled no longer holds back onResume.
            isCropping = false
            // The overlay is reattached only if a manual shot removed it. Any error shows a toast
            // and cancels through the back handler.
            if (layoutPending) {
                this.onGlobalLayout()
            }
            mlKitCamera?.start()
            resetUi()
        } catch (e: Exception) {
            Toast.makeText(requireContext(), e.message ?: "Something went wrong", Toast.LENGTH_SHORT)
                .show()
            onBackPress?.handleOnBackPressed()
        }
    }

    /**
     * on fragment resume every state will reseted
     * and live preview will be start
     */
    override fun onResume() {
        // On the first resume layoutPending is false, so the overlay is still attached by the
        // layout listener registered in setupViews.
        super.onResume()
        try {
            // isCropping stays set after a successful crop unless a back side is still needed, and
            // after a cancelled crop until a retry. Returning from the crop screen therefore does
            // not restart the preview.
            if (!isCropping) {
                if (layoutPending) {
                    this.onGlobalLayout()
                }
                val camera = mlKitCamera
                if (camera != null) {
                    camera.start()
                    resetUi()
                }
            }
        } catch (e: Exception) {
            Toast.makeText(requireContext(), e.message ?: "Something went wrong", Toast.LENGTH_SHORT)
                .show()
            onBackPress?.handleOnBackPressed()
        }
    }

    /**
     * release mlkit camera resources
     */
    override fun onDestroy() {
        // The camera is released only here. onPause just stops it, so that onResume can start the
        // same manager again.
        super.onDestroy()
        mlKitCamera?.release()
    }

    /**
     * Overridden from [FrameOverlayView.OnShapeBoundsListener]
     */
    override fun onShapeBoundsChanged(bounds: RectF?) {
        // Null bounds are ignored, and the previous limits stay. For example, a bottom of 960 and
        // a right edge of 1080 give frameBottom 800 and frameRight 900.
        if (bounds != null) {
            shapeBoundingBox = bounds
            frameBottom = (shapeBoundingBox.bottom / 1.2).roundToInt()
            frameRight = (shapeBoundingBox.right / 1.2).roundToInt()
        }
    }

    private fun resetGestureFlags() {
        // selectedGestures is not touched, so after a restart the same picked gestures are asked
        // for again.
        lookLeftPending = true
        lookRightPending = true
        smilePending = true
        lookDownPending = true
        lookUpPending = true
        frameLocked = false
    }

    private fun showTitleText() {
        // A whitespace-only title such as "  " passes isNullOrEmpty but fails the trimmed check,
        // so nothing changes. The view updates are posted to the main looper.
        if (!titleText.isNullOrEmpty() && !titleText!!.trim().isEmpty()) {
            Handler(Looper.getMainLooper()).post {
                torvenorMlCameraFragmentBinding.subtitleLayout.visibility = View.GONE
                torvenorMlCameraFragmentBinding.txtTitle.visibility = View.VISIBLE
                torvenorMlCameraFragmentBinding.txtTitle.text = titleText
            }
        }
    }

    private fun showSubtitleText() {
        // Shows both subtitle lines together and hides the title; a blank first subtitle leaves
        // the views as they were.
        if (!subtitleText.isNullOrEmpty() && !subtitleText!!.trim().isEmpty()) {
            Handler(Looper.getMainLooper()).post {
                torvenorMlCameraFragmentBinding.txtTitle.visibility = View.GONE
                torvenorMlCameraFragmentBinding.subtitleLayout.visibility = View.VISIBLE
                torvenorMlCameraFragmentBinding.txtSubtitle.text = subtitleText
                torvenorMlCameraFragmentBinding.txtSubtitleTwo.text = subtitleTwoText
            }
        }
    }

    /**
     * The indicator is matched by its id against the ViewIds entries. A null indicator or any
     * other id hides both arrows when the post runs.
     */
    private fun showMessageDelayed(
        messageView: TextView,
        message: String,
        indicatorView: View?
    ) {
        // lastMessage is updated only when the delayed post runs. Calls made within those 1.5
        // seconds still compare against the message last shown, and each queues another post.
        if (lastMessage != message) {
            Handler(Looper.getMainLooper()).postDelayed({
                lastMessage = message
                messageView.text = message
                val id = indicatorView?.id
                if (indicatorView != null && id == ViewIds.imgLookRight) {
                    torvenorMlCameraFragmentBinding.imgLookRight.visibility = View.VISIBLE
                    torvenorMlCameraFragmentBinding.imgLookLeft.visibility = View.GONE
                } else if (indicatorView != null && id == ViewIds.imgLookLeft) {
                    torvenorMlCameraFragmentBinding.imgLookLeft.visibility = View.VISIBLE
                    torvenorMlCameraFragmentBinding.imgLookRight.visibility = View.GONE
                } else {
                    torvenorMlCameraFragmentBinding.imgLookRight.visibility = View.GONE
                    torvenorMlCameraFragmentBinding.imgLookLeft.visibility = View.GONE
                }
            }, 1500)
        }
    }

    /**
     * random gesture list picker, gestureCount will be decide how many gesture to be picked
     */
    private fun pickGestures(list: ArrayList<GestureType>, gestureCount: Int): ArrayList<GestureType> {
        // When the count is at least the list size, the same list instance is returned. Otherwise
        // random indices are drawn and duplicates skipped until the count is reached. For example,
        // with a count of 2, draws 3, 3, 5 give the gestures at indices 3 and 5. A count of 0 or
        // less returns an empty list.
        if (gestureCount >= list.size) {
            return list
        }
        val result = ArrayList<GestureType>()
        val random = kotlin.random.Random.Default
        val size = list.size
        while (result.size < gestureCount) {
            val element = list[random.nextInt(size)]
            if (!result.contains(element)) result.add(element)
        }
        return result
    }

    /**
     * Check if any detected face is located within the overlay frame
     */
    private fun hasFaceInFrame(list: List<Face>?): Boolean {
        // Applies the same frame limits as checkGestures and stops at the first face that fits. A
        // null or empty list gives false.
        var isFaceInFrame = false
        for (entry in list ?: ArrayList()) {
            if (entry != null &&
                entry.boundingBox.left > shapeBoundingBox.left &&
                entry.boundingBox.top < shapeBoundingBox.top &&
                entry.boundingBox.top > 100 &&
                entry.boundingBox.bottom < frameBottom &&
                entry.boundingBox.right < frameRight
            ) {
                isFaceInFrame = true
                break
            }
        }
        return isFaceInFrame
    }
}
