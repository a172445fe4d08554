/*
 * Holds what the native camera workflow was asked for and the media URI it produces, in a
 * ViewModel, so the values outlive configuration changes and are shared by every caller that gets
 * the same instance. Each field is written and read through plain accessors, with no checks or
 * conversion. The state object is created once, along with the view model, and is never replaced.
 */
package viewmodel;

import android.net.Uri;

import androidx.lifecycle.ViewModel;

import com.torvenor.kyc_native_camera.model.NativeCameraTorvenorStateObject;
import com.torvenor.kyc_native_camera.model.TorvenorNativeCameraState;

import in.torvenor.sdk.gateway.model.TorvenorTheme;

/**
 * The native camera workflow's state, shared by NativeCameraActivity and its fragments: what the
 * intent asked for (accept types, capture only, camera object, theme) and the media URI that the
 * workflow returns.
 */
public final class NativeCameraWorkflowViewModel extends ViewModel {

    private TorvenorTheme theme;
    private TorvenorNativeCameraState cameraState;
    private String[] acceptTypes;
    private boolean captureEnabled;
    /**
     * Stays null until setMediaUri stores a result, so getMediaUri returns null before then.
     */
    private Uri mediaUri;
    private final NativeCameraTorvenorStateObject stateObject = new NativeCameraTorvenorStateObject(null);

    public void setTheme(TorvenorTheme theme) {
        this.theme = theme;
    }

    public TorvenorNativeCameraState getCameraState() {
        return cameraState;
    }

    public void setCameraState(TorvenorNativeCameraState cameraState) {
        this.cameraState = cameraState;
    }

    public String[] getAcceptTypes() {
        return acceptTypes;
    }

    /**
     * Keeps the caller's array itself rather than a copy, so later writes to that array show
     * through getAcceptTypes.
     */
    public void setAcceptTypes(String[] acceptTypes) {
        this.acceptTypes = acceptTypes;
    }

    public boolean isCaptureEnabled() {
        return captureEnabled;
    }

    public void setCaptureEnabled(boolean captureEnabled) {
        this.captureEnabled = captureEnabled;
    }

    public Uri getMediaUri() {
        return mediaUri;
    }

    public void setMediaUri(Uri mediaUri) {
        this.mediaUri = mediaUri;
    }

    public NativeCameraTorvenorStateObject getStateObject() {
        return stateObject;
    }
}
