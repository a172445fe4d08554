/*
 * Runs a single media capture for a host activity and returns the image or video URI through the
 * activity result. onCreate decides image or video from the accepted types held in the
 * activity-scoped view model. It then asks for permissions and opens the camera, shows a
 * gallery-or-camera dialog, or opens a file picker. Each outside step reports back through one of
 * five result launchers registered in the constructor. Images are previewed with Retake and Use
 * buttons, then cropped and/or compressed. Every exit goes through returnMediaUri or close, which
 * set the activity result and finish the activity.
 */
package com.torvenor.kyc_native_camera.ui;

import kotlin.Pair;

import kotlin.TuplesKt;

import viewmodel.NativeCameraWorkflowViewModel;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.OnBackPressedDispatcher;
import androidx.activity.result.ActivityResult;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.core.os.BundleKt;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.LifecycleOwner;

import com.torvenor.torvenor_permissions.PermissionsActivity;
import com.torvenor.digioimageprocess.cropper.CropImage;
import com.torvenor.digioimageprocess.cropper.CropImageView;
import com.torvenor.kyc_native_camera.model.TorvenorNativeCameraState;

import androidx.activity.result.ActivityResultLauncher;

import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;

import in.torvenor.sdk.gateway.enums.TorvenorErrorCode;
import in.torvenor.sdk.gateway.enums.ModuleType;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import res.ViewIds;
import res.LayoutIds;
import res.StringIds;

import compression.Compressor;

import androidx.core.net.UriKt;

public final class NativeCameraWorkflowFragment extends Fragment {
    /**
     * Obtained from the host activity's ViewModelProvider, so the media URI and state it holds
     * outlive this fragment's view and are reachable from other fragments of the same activity.
     */
    private NativeCameraWorkflowViewModel viewModel;
    /**
     * Temp JPEG in the cache directory that the camera app writes into; it is saved in instance
     * state so a recreated fragment can still decode it when the capture result arrives.
     */
    private File capturedFile;
    /**
     * Stays null when compression throws, which makes compressAndFinish return the uncompressed
     * URI.
     */
    private File compressedFile;
    /**
     * checkCaptureSource only ORs into this, so once true it stays true for this instance;
     * otherwise it changes only by restore from saved state.
     */
    private boolean isImage;
    private boolean isAspectRatioSet;
    private boolean cropStarted;
    private boolean fixAspectRatio;
    /**
     * True on the capture-enabled path and false once the user picks the camera from the dialog.
     * Besides the facing extra, onUseClicked uses it to choose compress-only (true) or crop-first
     * (false).
     */
    private boolean useFrontCamera = true;
    /**
     * Default 1:1, but startCrop overwrites both values with 4 by 2.5 whenever isAspectRatioSet is
     * false.
     */
    private float aspectX = 1f;
    private float aspectY = 1f;
    /**
     * Decoded from capturedFile in showCapturedImage; while it is null the Use button does
     * nothing.
     */
    private Bitmap bitmap;
    private View previewView;
    private Button retakeButton;
    private Button useButton;
    private ImageView imageView;
    /**
     * Non-null only from show() until a dialog button clears it; onSaveInstanceState stores
     * whether it is set so a recreated fragment reopens source selection.
     */
    private AlertDialog dialog;
    private Integer titleResId;
    
    // Launchers
    private ActivityResultLauncher<Intent> cropLauncher;
    private final ActivityResultLauncher<Intent> pickLauncher;
    private final ActivityResultLauncher<Intent> imageCaptureLauncher;
    private final ActivityResultLauncher<Intent> videoCaptureLauncher;
    private final ActivityResultLauncher<Intent> permissionLauncher;

    /**
     * All launchers are registered here because androidx requires registration before the fragment
     * is created. Each callback forwards the result, with this fragment, to one of the static
     * handlers below.
     */
    public NativeCameraWorkflowFragment() {
        // Initialize launchers
        this.cropLauncher = registerForActivityResult(new StartActivityForResult(), result -> {
            onCropResult(this, result);
        });
        
        this.pickLauncher = registerForActivityResult(new StartActivityForResult(), result -> {
            onFilePicked(this, result);
        });
        
        this.imageCaptureLauncher = registerForActivityResult(new StartActivityForResult(), result -> {
            onImageCaptured(this, result);
        });
        
        this.videoCaptureLauncher = registerForActivityResult(new StartActivityForResult(), result -> {
            onVideoCaptured(this, result);
        });
        
        this.permissionLauncher = registerForActivityResult(new StartActivityForResult(), result -> {
            onPermissionResult(this, result);
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.titleResId = StringIds.title;
        FragmentActivity activity = this.requireActivity();
        // Scoped to the activity rather than the fragment, so the media URI survives this fragment
        // being replaced or recreated.
        this.viewModel = new ViewModelProvider(activity).get(NativeCameraWorkflowViewModel.class);
        // Source selection starts in onCreate, before any view exists. The dialog or launcher is
        // already running by the time onResume looks up views. A recreated fragment waits for the
        // result of what it launched instead, unless the source dialog was still open.
        if (savedInstanceState == null || savedInstanceState.getBoolean("sourceDialog")) {
            this.checkCaptureSource();
        } else {
            // The result handlers rely on these values: launchCapture reads isImage, onUseClicked
            // reads useFrontCamera, and showCapturedImage reads capturedFile.
            isImage = savedInstanceState.getBoolean("isImage");
            useFrontCamera = savedInstanceState.getBoolean("useFrontCamera");
            capturedFile = (File) savedInstanceState.getSerializable("capturedFile");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // True means the source dialog was showing, so the recreated fragment runs
        // checkCaptureSource again instead of waiting for a launcher result.
        outState.putBoolean("sourceDialog", dialog != null);
        outState.putBoolean("isImage", isImage);
        outState.putBoolean("useFrontCamera", useFrontCamera);
        // File is Serializable, so it can go straight into the bundle; null is stored when nothing
        // has been captured yet.
        outState.putSerializable("capturedFile", capturedFile);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, 
                           ViewGroup parent, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(LayoutIds.native_camera_workflow, parent, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        OnBackPressedDispatcher dispatcher = this.requireActivity().getOnBackPressedDispatcher();
        LifecycleOwner lifecycleOwner = this.getViewLifecycleOwner();
        // Tied to the view lifecycle owner, so the callback is removed with the view. A back press
        // ends the flow with status 1010 and error code 1002.
        dispatcher.addCallback(lifecycleOwner, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                closeWithError(1010, "User cancelled by back press", 1002, "");
            }
        });
        View root = this.getView();
        previewView = root != null ? root.findViewById(ViewIds.preview_container) : null;
        
        // The preview stays hidden until a media URI exists; showCapturedImage makes it visible
        // after a capture.
        if (viewModel.getMediaUri() == null) {
            if (previewView != null) {
                previewView.setVisibility(View.GONE);
            }
        }
        
        retakeButton = root != null ? root.findViewById(ViewIds.retake_button) : null;
        if (retakeButton != null) {
            retakeButton.setText(isImage ? "Retake Image" : "Retake Video");
        }
        
        useButton = root != null ? root.findViewById(ViewIds.use_button) : null;
        if (useButton != null) {
            useButton.setText(isImage ? "Use this Image" : "Use this Video");
        }
        
        imageView = root != null ? root.findViewById(ViewIds.image_preview) : null;
        
        if (retakeButton != null) {
            retakeButton.setOnClickListener(view -> onRetakeClicked(this, view));
        }
        
        if (useButton != null) {
            useButton.setOnClickListener(view -> onUseClicked(this, view));
        }
    }

    private void checkCaptureSource() {
        String[] types = viewModel.getAcceptTypes();
        if (types != null) {
            // Image mode once any entry mentions "image"
            for(String type : types) {
                isImage = isImage || type.contains("image");
            }
        }
        
        if (viewModel.isCaptureEnabled()) {
            // Forcing the front camera here also means Use later skips cropping and goes straight
            // to compression.
            useFrontCamera = true;
            launchPermissions(isImage);
        } else {
            if (isImage) {
                AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                // show() returns the dialog, so the field is set before any button can fire; the
                // button handlers dismiss it and reset it to null.
                this.dialog = builder.setMessage(StringIds.source_dialog_message)
                    .setPositiveButton(StringIds.gallery_option, (dialog, which) -> onGalleryOptionSelected(this, dialog, which))
                    .setNegativeButton(StringIds.camera_option, (dialog, which) -> onCameraOptionSelected(this, dialog, which))
                    .show();
                
                if (dialog != null) {
                    // Cancelling through back or an outside touch ends the whole flow with -1000
                    // as both status and error code.
                    dialog.setOnCancelListener(dialogInterface -> 
                        onDialogCancelled(this, dialogInterface));
                }
            } else {
                pickFromGallery();
            }
        }
    }

    /**
     * The camera app gets a content URI from FileProvider under the authority
     * "<package>.fileprovider". Any failure, from creating the file, resolving the URI or
     * launching, closes the flow with 1002.
     */
    private void captureImage() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        
        try {
            Context context = requireContext();
            capturedFile = createImageFile(context);
            
            String authority = requireActivity().getPackageName() + ".fileprovider";
            
            Uri uri = FileProvider.getUriForFile(context, authority, capturedFile);
            // Sends 1 when useFrontCamera is set and 0 otherwise.
            intent.putExtra("android.intent.extras.CAMERA_FACING", this.useFrontCamera ? 1 : 0);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            imageCaptureLauncher.launch(intent);
        } catch (Exception e) {
            closeWithError(1002, String.valueOf(e.getMessage()), 1002, "");
        }
    }

    private void captureVideo() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // The size limit is in bytes: 10485760 is 10 × 1024 × 1024.
        intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 10485760L);
        // Quality 0 asks MediaStore for low-quality video.
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        
        TorvenorNativeCameraState cameraState = viewModel.getCameraState();
        // The duration limit is in seconds; it falls back to 10 when the view model has no camera
        // state.
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 
            cameraState != null ? cameraState.getVideoLength() : 10);
            
        try {
            videoCaptureLauncher.launch(intent);
        } catch (Exception e) {
            closeWithError(1002, String.valueOf(e.getMessage()), 1002, "");
        }
    }

    /**
     * Builds the name from "JPEG_" plus a yyyyMMdd_HHmmss timestamp. createTempFile appends its
     * own unique part, so two captures within the same second do not collide.
     */
    public final File createImageFile(Context context) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        
        File cacheDir = context.getCacheDir();
        return File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", cacheDir);
    }

    /**
     * Sends the URI under "mediaFileUri" together with the module name, with RESULT_OK.
     */
    private void returnMediaUri() {
        Uri uri = viewModel.getMediaUri();
        if (uri != null) {
            Intent intent = new Intent();
            intent.putExtra("mediaFileUri", uri);
            intent.putExtra("module", ModuleType.KYC_NATIVE.toString());
            
            FragmentActivity activity = requireActivity();
            // When no media URI is set, nothing is returned and the activity stays open.
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }
    }

    /**
     * statusCode doubles as the activity result code, so the host receives for example 1002 rather
     * than RESULT_CANCELED. getStateObject() is dereferenced, so the view model must hold a state
     * object whenever this runs.
     */
    private void close(int statusCode, String message, int errorCode, String url, String permissions) {
        Intent intent = new Intent();
        intent.putExtra("module", ModuleType.KYC_NATIVE.toString());
        
        intent.putExtra("bundle", BundleKt.bundleOf(new Pair[]{
            TuplesKt.to("document_id", ""),
            TuplesKt.to("message", message),
            TuplesKt.to("last_state", viewModel.getStateObject()),
            TuplesKt.to("screen_name", viewModel.getStateObject().getScreen()),
            TuplesKt.to("step", viewModel.getStateObject().getStep()),
            TuplesKt.to("response_code", statusCode),
            TuplesKt.to("permissions", permissions),
            TuplesKt.to("error_code", errorCode),
            TuplesKt.to("failing_url", url)
        }));

        requireActivity().setResult(statusCode, intent);
        requireActivity().finish();
    }

    /**
     * Called after cropping or directly from Use. The compressed file, if any, replaces the media
     * URI before returnMediaUri hands it back.
     */
    private void compressAndFinish() {
        try {
            Compressor compressor = new Compressor(requireContext());
            Uri imageUri = viewModel.getMediaUri();
            // If compression throws, the failure is only logged, and the original URI is returned
            // uncompressed when compressedFile is still null.
            compressedFile = compressor.compressToFile(
                imageUri != null ? UriKt.toFile(imageUri) : null);
        } catch (Exception e) {
            Log.e("Image_error", "compression not done");
        }
        
        if (compressedFile != null) {
            viewModel.setMediaUri(Uri.fromFile(compressedFile));
        }
        returnMediaUri();
    }

    /**
     * Runs only after PermissionsActivity reports RESULT_OK.
     */
    private void launchCapture() {
        if (isImage) {
            captureImage();
        } else {
            captureVideo();
        }
    }

    /**
     * CAMERA is always requested; RECORD_AUDIO is added only for video. The list goes to
     * PermissionsActivity as a String array, and its result arrives in onPermissionResult.
     */
    private void launchPermissions(boolean isImageCapture) {
        ArrayList<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CAMERA);
        if (!isImageCapture) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }
        
        Intent intent = new Intent(requireActivity(), PermissionsActivity.class);
        intent.putExtra("permissions", permissions.toArray(new String[0]));
        permissionLauncher.launch(intent);
    }

    private void startCrop() {
        // 4 by 2.5 is an 8:5 box, so a crop 800 pixels wide is locked to 500 pixels high.
        if (!isAspectRatioSet) {
            aspectX = 4f;
            aspectY = 2.5f;
            fixAspectRatio = true;
        }
        
        cropStarted = true;
        Uri mediaUri = viewModel.getMediaUri();
        // Passing cropLauncher makes the cropper's result arrive in onCropResult, not in the
        // activity's onActivityResult.
        CropImage.activity(mediaUri)
            .setAspectRatio(aspectX, aspectY)
            .setFixAspectRatio(fixAspectRatio)
            .setGuidelines(CropImageView.Guidelines.ON)
            .start(cropLauncher, requireActivity(), this);
    }

    /**
     * Decodes the full file into memory and stretches it to the view with FIT_XY. Setting the
     * media URI here gives Use and the cropper the captured file.
     */
    private void showCapturedImage() {
        bitmap = BitmapFactory.decodeFile(capturedFile != null ? capturedFile.getAbsolutePath() : null);
        if (imageView != null) {
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setImageBitmap(bitmap);
        }
        
        viewModel.setMediaUri(capturedFile != null ? Uri.fromFile(capturedFile) : null);
        
        if (previewView != null) {
            previewView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * GET_CONTENT with CATEGORY_OPENABLE limits the picker to items that can be opened as streams;
     * the MIME filter follows isImage.
     */
    private void pickFromGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        
        if (isImage) {
            intent.setType("image/*");
        } else {
            intent.setType("video/*");
        }
        
        pickLauncher.launch(intent);
    }

    /**
     * Passes null permissions, so the result bundle carries no permission list.
     */
    private void closeWithError(int statusCode, String message, int errorCode, String url) {
        close(statusCode, message, errorCode, url, null);
    }

    @Override
    public void onStop() {
        // Dismissing keeps the dialog window from outliving the stopped activity. The field is not
        // cleared, so a following save still reports the dialog as open.
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onStop();
    }

    // Listener methods
    private static void onRetakeClicked(NativeCameraWorkflowFragment fragment, View view) {
        // Clearing the URI first means a new capture or pick starts from nothing;
        // checkCaptureSource may show the dialog or request permissions again.
        fragment.viewModel.setMediaUri(null);
        fragment.checkCaptureSource();
    }

    private static void onUseClicked(NativeCameraWorkflowFragment fragment, View view) {
        // bitmap is null until a capture has been decoded, and also when decoding fails, so Use is
        // ignored in those cases.
        if (fragment.bitmap != null) {
            if (fragment.useFrontCamera) {
                fragment.compressAndFinish();
            } else {
                fragment.startCrop();
            }
        }
    }

    /**
     * The picker is launched before the dialog is dismissed; the field is then reset so a later
     * save does not reopen source selection.
     */
    private static void onGalleryOptionSelected(NativeCameraWorkflowFragment fragment, DialogInterface dialog, int which) {
        fragment.pickFromGallery();
        Dialog sourceDialog = fragment.dialog;
        if (sourceDialog != null) {
            sourceDialog.dismiss();
            fragment.dialog = null;
        }
    }

    private static void onDialogCancelled(NativeCameraWorkflowFragment fragment, DialogInterface dialog) {
        int errorCode = -1000;
        String message = "File selection cancelled";
        fragment.closeWithError(errorCode, message, errorCode, "");
    }

    private static void onCameraOptionSelected(NativeCameraWorkflowFragment fragment, DialogInterface dialog, int which) {
        // Choosing the camera here selects the rear-facing extra and, through onUseClicked, sends
        // the image through the cropper.
        fragment.useFrontCamera = false;
        fragment.launchPermissions(fragment.isImage);
        Dialog sourceDialog = fragment.dialog;
        if (sourceDialog != null) {
            sourceDialog.dismiss();
            fragment.dialog = null;
        }
    }

    private static void onCropResult(NativeCameraWorkflowFragment fragment, ActivityResult result) {
        Intent data = result.getData();
        // The crop result is read before the code is checked. Any code other than RESULT_OK leaves
        // the preview as it was, and the user can retake or use again.
        CropImageView.CropResult cropResult = CropImage.getActivityResult(data);
        if (result.getResultCode() == Activity.RESULT_OK) {
            fragment.viewModel.setMediaUri(cropResult.getUri());
            fragment.compressAndFinish();
        }
    }

    private static void onFilePicked(NativeCameraWorkflowFragment fragment, ActivityResult result) {
        Intent data = result.getData();
        if (data != null && data.getData() != null) {
            // parseResult returns null when the result code is not RESULT_OK. Only the first URI
            // is used, even if several come back.
            Uri[] uris = WebChromeClient.FileChooserParams.parseResult(
                result.getResultCode(), result.getData());
            if (uris != null && uris[0] != null) {
                fragment.viewModel.setMediaUri(uris[0]);
                // The cropper takes images only; a picked video is returned as it is.
                if (fragment.isImage) {
                    fragment.startCrop();
                } else {
                    fragment.returnMediaUri();
                }
            }
        } else {
            // Reached when the picker returns no intent or no data URI, including a plain cancel.
            // It passes an empty permissions string rather than null.
            fragment.close(1002, "Failed to get file from storage", 1002, "", "");
        }
    }

    private static void onImageCaptured(NativeCameraWorkflowFragment fragment, ActivityResult result) {
        // Any other result code, including the user backing out of the camera, shows a toast and
        // ends the flow.
        if (result.getResultCode() == Activity.RESULT_OK) {
            fragment.showCapturedImage();
        } else {
            Context context = fragment.requireContext();
            Toast.makeText(context, "Media capture failed", Toast.LENGTH_SHORT).show();
            fragment.closeWithError(1002, "Media capture failed", 1002, "");
        }
    }

    private static void onVideoCaptured(NativeCameraWorkflowFragment fragment, ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            if (data != null && data.getData() != null) {
                // The URI is stored in the activity-scoped view model before this fragment is
                // replaced, so it stays available after the swap to the video preview.
                fragment.viewModel.setMediaUri(data.getData());
                
                if (fragment.viewModel.getMediaUri() != null) {
                    FragmentActivity activity = fragment.requireActivity();
                    TorvenorVideoPreviewFragment previewFragment = new TorvenorVideoPreviewFragment();
                    activity.getSupportFragmentManager()
                        .beginTransaction()
                        .replace(ViewIds.fragment_container, previewFragment)
                        .commit();
                }
            } else {
                Context context = fragment.requireContext();
                Toast.makeText(context, "Failed to capture video", Toast.LENGTH_SHORT).show();
                fragment.closeWithError(1002, "Media capture failed", 1002, "");
            }
        } else {
            Context context = fragment.requireContext();
            Toast.makeText(context, "Media capture failed", Toast.LENGTH_SHORT).show();
            fragment.closeWithError(1002, "Media capture failed", 1002, "");
        }
    }

    private static void onPermissionResult(NativeCameraWorkflowFragment fragment, ActivityResult result) {
        // Granted permissions go straight to the camera. On denial, the
        // TORVENOR_PERMISSIONS_REQUIRED code is used as both status and error code, and the
        // "permissions" string from PermissionsActivity is forwarded.
        if (result.getResultCode() == Activity.RESULT_OK) {
            fragment.launchCapture();
        } else {
            TorvenorErrorCode code = TorvenorErrorCode.TORVENOR_PERMISSIONS_REQUIRED;
            int statusCode = code.getErrorCode();
            String message = code.getMessage();
            int errorCode = code.getErrorCode();

            Intent intent = result.getData();
            String permissions = intent != null ? intent.getStringExtra("permissions") : null;
            
            fragment.close(statusCode, message, errorCode, "", permissions);
        }
    }
}
