package viewmodel

import android.net.Uri
import androidx.lifecycle.ViewModel
import `in`.torvenor.sdk.gateway.model.TorvenorTheme
import kycmlmodel.CameraConfig

/**
 * The ML camera workflow's state, shared by the activity and its fragments: the launch extras and
 * the one media URI that the photo, video and file paths each return.
 */
class MlCameraWorkFlowViewModel : ViewModel() {
    private var theme: TorvenorTheme? = null
    private var cameraConfig: CameraConfig? = null
    private var mediaTypes: Array<String>? = null
    private var cameraFlow = false
    private var useCameraFlow = true
    private var mediaUri: Uri? = null
    private var currentState: String? = null

    fun getTheme(): TorvenorTheme? = theme
    fun setTheme(theme: TorvenorTheme?) {
        this.theme = theme
    }

    fun getCameraConfig(): CameraConfig? = cameraConfig
    fun setCameraConfig(cameraConfig: CameraConfig?) {
        this.cameraConfig = cameraConfig
    }

    /** The photo screen's texts come from the camera object. */
    fun getCaptureConfig(): CameraConfig? = cameraConfig

    /** A camera object of type "face" asks for a selfie; any other image is a document. */
    fun isFaceCapture(): Boolean = cameraConfig?.type.equals("face", true)

    fun getMediaTypes(): Array<String>? = mediaTypes
    fun setAcceptTypes(acceptTypes: Array<String>?) {
        mediaTypes = acceptTypes
    }

    fun isCameraFlow(): Boolean = cameraFlow
    fun setCaptureEnabled(captureEnabled: Boolean) {
        cameraFlow = captureEnabled
    }

    fun isUseCameraFlow(): Boolean = useCameraFlow
    fun setUseCameraFlow(useCameraFlow: Boolean) {
        this.useCameraFlow = useCameraFlow
    }

    fun getMediaUri(): Uri? = mediaUri
    fun setMediaUri(uri: Uri?) {
        mediaUri = uri
    }

    fun getImageUri(): Uri? = mediaUri
    fun setImageUri(uri: Uri?) {
        mediaUri = uri
    }

    fun getMediaFileUri(): Uri? = mediaUri
    fun setOutputUri(uri: Uri?) {
        mediaUri = uri
    }

    fun getCurrentState(): String? = currentState
    fun getSessionState(): String? = currentState
}
