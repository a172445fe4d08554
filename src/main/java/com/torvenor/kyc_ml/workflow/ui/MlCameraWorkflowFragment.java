/*
 * Lets the user supply an image or video for a KYC step, through either a camera screen or the
 * system file picker, and hands the result back to the host activity. startMediaSelection picks
 * the route from the view model's media types and camera flag. The permission screen leads to a
 * capture fragment, and a picked file goes to the cropper. A successful crop is compressed and
 * then returned through finishWithMediaUri. Every failure or cancel path goes through close, which
 * finishes the activity with a result code and a bundle of error fields.
 */
package com.torvenor.kyc_ml.workflow.ui;

import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.collections.CollectionsKt;

import viewmodel.MlCameraWorkFlowViewModel;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.core.os.BundleKt;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.torvenor.torvenor_permissions.PermissionsActivity;
import com.torvenor.digioimageprocess.cropper.CropImage;
import com.torvenor.digioimageprocess.cropper.CropImageView;
import com.torvenor.kyc_ml.mlkit.TorvenorMLCameraFragment;
import com.torvenor.kyc_ml.video.TorvenorVideoFragment;

import androidx.activity.result.ActivityResultLauncher;

import androidx.activity.result.contract.ActivityResultContracts;

import in.torvenor.sdk.gateway.enums.TorvenorErrorCode;
import in.torvenor.sdk.gateway.enums.ModuleType;

import res.R;
import kycmlres.ViewIds;

import java.io.File;
import java.util.ArrayList;

import kotlin.text.StringsKt;

import compression.Compressor;

public final class MlCameraWorkflowFragment extends Fragment {
    /**
     * Stays true unless the user declines the file picker in the image dialog; openCaptureScreen
     * then copies it into the view model.
     */
    private boolean useCameraFlow = true;
    private MlCameraWorkFlowViewModel viewModel;
    /**
     * Once set, it stays true; startMediaSelection only ever ORs into it, so one image type among
     * several media types is enough.
     */
    private boolean isImage = false;
    private Bitmap previewBitmap;
    private File compressedFile;
    private AlertDialog dialog;
    private File capturedFile;
    private ImageView previewView;
    private float cropAspectX = 1f;
    private float cropAspectY = 1f;
    private boolean cropFixed = false;
    private boolean customAspect = false;
    private boolean cropRequested = false;

    /**
     * Launchers are registered in field initializers because registerForActivityResult must be
     * called before the fragment is created, and onCreate already launches them through
     * startMediaSelection.
     */
    private final ActivityResultLauncher pickFileLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            activityResult -> {
                // A result with no Intent or no data URI, including a cancelled picker, is treated
                // as a failure and closes with code 1002.
                if (activityResult.getData() != null && activityResult.getData().getData() != null) {
                    // parseResult yields null unless the result code is RESULT_OK, and only its
                    // first URI is used.
                    Uri[] result = WebChromeClient.FileChooserParams.parseResult(activityResult.getResultCode(), activityResult.getData());
                    if (result != null && result[0] != null) {
                        viewModel.setMediaUri(result[0]);
                        startCrop();
                    }
                } else {
                    close(1002, "Failed to get file from storage",
                            1002, "", "");
                }
            }
    );

    private ActivityResultLauncher cropLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // The crop result is read before the result code is checked, and only RESULT_OK
                // moves on to compression.
                CropImageView.CropResult cropResult = CropImage.getActivityResult(result.getData());
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Uri imageUri = cropResult.getUri();
                    viewModel.setMediaUri(imageUri);
                    compressCapturedImage();
                }
            }
    );


    /**
     * On RESULT_OK the image is read from capturedFile; any other code shows a toast and closes
     * with 1002.
     */
    private final ActivityResultLauncher captureLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    handleCapturedImage();

                } else {
                    Toast.makeText(requireContext(), "Media capture failed", Toast.LENGTH_SHORT).show();
                    close(1002, "Media capture failed",
                            1002, "", "");
                }
            }
    );

    /**
     * The permissions screen may return the list it asked for in a "permissions" extra, which is
     * forwarded in the close bundle on refusal.
     */
    private final ActivityResultLauncher permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    openCaptureScreen();

                } else {
                    close(
                            TorvenorErrorCode.TORVENOR_PERMISSIONS_REQUIRED.getErrorCode(),
                            TorvenorErrorCode.TORVENOR_PERMISSIONS_REQUIRED.getMessage(),
                            TorvenorErrorCode.TORVENOR_PERMISSIONS_REQUIRED.getErrorCode(),
                            "",
                            result.getData() != null ? result.getData().getStringExtra("permissions") : null
                    );
                }
            }
    );

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Any failure to initialise Firebase is swallowed, so the media flow starts even
            // without it.
            com.google.firebase.FirebaseApp.initializeApp(requireContext());
        } catch (Exception ignored) {
        }

        // Scoped to the activity, so fragments of the same activity that ask for this class get
        // this same instance and its media URI and flags.
        viewModel = new ViewModelProvider(requireActivity()).get(MlCameraWorkFlowViewModel.class);
        // Runs once, when the fragment is created, and not again on each return from a launched
        // picker, crop or permission screen.
        startMediaSelection();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An empty view, so that onViewCreated runs and registers the back handler.
        return new View(requireContext());
    }

    @Override
    public void onStop() {
        // Dismissing here keeps the image-source dialog from outliving the stopped fragment's
        // window.
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Tied to the view lifecycle owner, so the callback is removed with the view; a back press
        // finishes with result code 1010 but error code 1002.
        requireActivity().getOnBackPressedDispatcher().addCallback(
                getViewLifecycleOwner(),
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        close(
                                1010,
                                "User cancelled by back press",
                                1002,
                                "",
                                ""
                        );
                    }
                }
        );
    }

    private void compressCapturedImage() {
        try {
            Compressor compressor = new Compressor(requireContext());
            Uri mediaUri = viewModel.getMediaUri();
            // toFile accepts only file-scheme URIs and throws otherwise, which the catch below
            // absorbs.
            File source = mediaUri != null ? androidx.core.net.UriKt.toFile(mediaUri) : null;
            compressedFile = compressor.compressToFile(source, source != null ? source.getName() : null);
        } catch (Exception e) {
            // On failure compressedFile keeps its earlier value, null on the first pass, so the
            // uncompressed URI is what gets returned.
            Log.e("Image_error", "compression not done");
        }
        File file = compressedFile;
        if (file != null) {
            viewModel.setMediaUri(Uri.fromFile(file));
        }
        // Runs whether or not compression worked.
        finishWithMediaUri();
    }

    private void close(
            int responseCode,
            String message,
            int errorCode,
            String failingUrl,
            String permissions

    ) {
        Intent resultIntent = new Intent();

        // The state is read once for each of the state entries, which are sent without a value
        viewModel.getCurrentState();
        viewModel.getCurrentState();
        viewModel.getCurrentState();
        // Keys are always present, even as empty strings or nulls, so the receiver sees a fixed
        // set of fields.
        Pair<String, Object>[] params = new Pair[]{
                TuplesKt.to("document_id", ""),
                TuplesKt.to("message", message),
                TuplesKt.to("last_state", null),
                TuplesKt.to("screen_name", null),
                TuplesKt.to("step", null),
                TuplesKt.to("response_code", responseCode),
                TuplesKt.to("permissions", permissions),
                TuplesKt.to("error_code", errorCode),
                TuplesKt.to("failing_url", failingUrl),

        };

        Bundle bundle = BundleKt.bundleOf(params);

        resultIntent.putExtra("bundle", bundle);
        resultIntent.putExtra("module", ModuleType.KYC_ML.toString());

        // The response code doubles as the activity result code, so the -1000 and 1010 paths
        // return those numbers to the caller.
        requireActivity().setResult(responseCode, resultIntent);
        requireActivity().finish();
    }

    private void startCrop() {
        // Without a custom aspect the crop box is locked to 4 by 2.5, that is 1.6 times as wide as
        // it is tall, for example 800 by 500 pixels.
        if (!this.customAspect) {
            cropAspectX = 4f;
            cropAspectY = 2.5f;
            cropFixed = true;
        }
        cropRequested = true;

        // The crop screen is started through cropLauncher, so its outcome arrives in that
        // launcher's callback.
        CropImage.activity(viewModel.getMediaUri())
                .setAspectRatio(cropAspectX, cropAspectY)
                .setFixAspectRatio(cropFixed)
                .setGuidelines(CropImageView.Guidelines.ON)
                .start(cropLauncher, requireActivity(), this);
    }

    private void launchFilePicker() {
        // CATEGORY_OPENABLE limits the picker to content that can be opened as a stream; the MIME
        // type follows isImage.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (isImage) {
            intent.setType("image/*");
        } else {
            intent.setType("video/*");

        }
        pickFileLauncher.launch(intent);
    }

    private void startMediaSelection() {
        String[] mediaTypes = viewModel.getMediaTypes();
        if (mediaTypes != null) {
            for (String mediaType : mediaTypes) {
                // The match is case-sensitive, so "image/jpeg" sets the flag but "Image/JPEG" does
                // not.
                isImage = isImage || StringsKt.contains(mediaType, "image", false);
            }
        }
        // The camera flag from the view model skips the dialog and goes straight to the permission
        // request.
        if (viewModel.isCameraFlow()) {
            useCameraFlow = true;
            requestPermissions(isImage);

        } else if (isImage) {
            // Yes opens the file picker; No switches to the capture path with useCameraFlow set to
            // false.
            dialog = new AlertDialog.Builder(requireContext())
                    .setMessage(R.string.content)
                    .setPositiveButton(R.string.yes, (dialogInterface, which) -> {
                        launchFilePicker();
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.no, (dialogInterface, which) -> {
                        useCameraFlow = false;
                        requestPermissions(isImage);
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }).show();
            // Cancelling the dialog, by back press or a tap outside it, finishes with -1000 as
            // both result and error code.
            if (dialog != null) {
                dialog.setOnCancelListener(d -> close(
                        -1000,
                        "File selection cancelled",
                        -1000,
                        "",""
                ));
            }


        } else {
            // Video without the camera flag always uses the picker, with no dialog.
            launchFilePicker();
        }
    }

    private void openCaptureScreen() {
        // After permissions are granted, images go to TorvenorMLCameraFragment and videos to
        // TorvenorVideoFragment, each replacing the same container.
        if (isImage) {
            // Both branches open TorvenorMLCameraFragment; only the flag stored in the view model
            // differs.
            if (useCameraFlow) {
                viewModel.setUseCameraFlow(true);
                requireActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(
                                ViewIds.fragmentContainer,
                                new TorvenorMLCameraFragment()
                        )
                        .commit();

            } else {
                viewModel.setUseCameraFlow(false);
                requireActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(ViewIds.fragmentContainer,
                                new TorvenorMLCameraFragment())
                        .commit();
            }
        } else {
            requireActivity().getSupportFragmentManager().beginTransaction()
                    .replace(ViewIds.fragmentContainer, new TorvenorVideoFragment())
                    .commit();
        }
    }

    private void handleCapturedImage() {
        // decodeFile returns null when the file cannot be decoded, and the preview then shows no
        // bitmap.
        previewBitmap = BitmapFactory.decodeFile(
                capturedFile != null ? capturedFile.getAbsolutePath() : null
        );

        // FIT_XY stretches the bitmap to the view's bounds without keeping its aspect ratio.
        if (previewView != null) {
            previewView.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        if (previewView != null) {
            previewView.setImageBitmap(previewBitmap);
        }
        // The captured file becomes the media URI that startCrop passes to the cropper.
        viewModel.setMediaUri(
                capturedFile != null ? Uri.fromFile(capturedFile) : null
        );
        startCrop();
    }

    private void finishWithMediaUri() {
        Uri mediaUri = viewModel.getMediaUri();
        // With a null URI nothing is returned and the activity stays open.
        if (mediaUri != null) {
            Intent intent = new Intent();
            intent.putExtra("mediaFileUri", mediaUri);
            intent.putExtra("module", ModuleType.KYC_ML.toString());
            // The URI goes back under "mediaFileUri" together with the module name, with RESULT_OK
            // rather than a numeric code.
            requireActivity().setResult(Activity.RESULT_OK, intent);
            requireActivity().finish();
        }
    }

    private void requestPermissions(boolean isImage) {
        // Camera is always requested; video also needs RECORD_AUDIO, so an image request sends one
        // permission and a video request sends two.
        ArrayList<String> requiredPermissions = CollectionsKt.arrayListOf(Manifest.permission.CAMERA);
        if (!isImage) {
            requiredPermissions.add(Manifest.permission.RECORD_AUDIO);
        }
        // The list goes to PermissionsActivity as a String array in the "permissions" extra, and
        // its answer comes back to permissionLauncher.
        Intent intent = new Intent(requireActivity(), PermissionsActivity.class);
        intent.putExtra(
                "permissions",
                requiredPermissions.toArray(new String[0])
        );
        permissionLauncher.launch(intent);
    }

}
