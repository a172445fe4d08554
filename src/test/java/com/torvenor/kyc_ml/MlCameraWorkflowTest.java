/*
 * Tests the workflow MlCameraActivity runs from its intent extras, from gateway registration to
 * the first screen it opens and the result it returns. The KYC_ML provider registers a feature
 * whose intent targets MlCameraActivity. With capture enabled, the activity asks
 * PermissionsActivity for the camera, adding the microphone for video. With capture disabled,
 * video opens a content picker, and images show a dialog whose positive button picks a file and
 * whose negative button goes to the camera. Failures finish with a code and a "bundle" holding
 * error_code; success returns "mediaFileUri".
 */
package com.torvenor.kyc_ml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.lansaro.android.R;
import com.torvenor.digioimageprocess.cropper.CropImageActivity;
import com.torvenor.kyc_ml.provider.KycMlCameraProvider;
import com.torvenor.torvenor_permissions.PermissionsActivity;

import compression.Compressor;

import in.torvenor.sdk.gateway.enums.ModuleType;
import in.torvenor.sdk.gateway.enums.TorvenorErrorCode;
import in.torvenor.sdk.gateway.interfaces.FeatureRegistrationInterface;
import in.torvenor.sdk.gateway.providersList.AvailableFeatureRegistrationInterfaces;
import standins.WebViewProviderStandIn;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The ML camera workflow, started from MlCameraActivity's own intent. */
@RunWith(RobolectricTestRunner.class)
public class MlCameraWorkflowTest {

    /**
     * Every start uses the same OTP video camera object; only acceptType and captureEnabled
     * change. The looper is drained so the first step is started before the test checks it.
     */
    private static Activity start(String[] acceptType, boolean captureEnabled) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MlCameraActivity.class)
                .putExtra("cameraObject", "{\"type\":\"otp_text\",\"otp\":\"4821\",\"video_length\":5}")
                .putExtra("acceptType", acceptType)
                .putExtra("captureEnabled", captureEnabled);
        Activity activity = Robolectric.buildActivity(MlCameraActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void providerRegistersTheFeatureThatStartsMlCameraActivity() {
        // Calling onCreate on a new provider is enough to register the KYC_ML feature.
        new KycMlCameraProvider().onCreate();
        FeatureRegistrationInterface feature =
                AvailableFeatureRegistrationInterfaces.INSTANCE.getFeatureInterfaceForModuleType(ModuleType.KYC_ML);
        assertNotNull(feature);
        // The host is built but not set up; it only serves as the ComponentActivity that
        // getModuleIntent takes.
        Activity host = Robolectric.buildActivity(MlCameraActivity.class).get();
        assertEquals(MlCameraActivity.class.getName(),
                feature.getModuleIntent((androidx.activity.ComponentActivity) host).getComponent().getClassName());
    }

    @Test
    public void cameraFlowAsksForCameraOnlyForImagesAndAlsoMicrophoneForVideo() {
        Intent image = shadowOf(start(new String[]{"image/*"}, true)).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), image.getComponent().getClassName());
        // Images request exactly CAMERA. Video, below, requests CAMERA then RECORD_AUDIO, in that
        // order.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, image.getStringArrayExtra("permissions"));

        Intent video = shadowOf(start(new String[]{"video/*"}, true)).getNextStartedActivity();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                video.getStringArrayExtra("permissions"));
    }

    @Test
    public void deniedPermissionFinishesWithItsCodeAndTheDeniedPermissions() {
        Activity activity = start(new String[]{"image/*"}, true);
        Intent request = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED,
                new Intent().putExtra("permissions", "{" + Manifest.permission.CAMERA + "=false}"));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        // The result code and the bundle's error_code both equal TORVENOR_PERMISSIONS_REQUIRED's
        // code.
        int permissionsRequired = TorvenorErrorCode.TORVENOR_PERMISSIONS_REQUIRED.getErrorCode();
        assertEquals(permissionsRequired, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("KYC_ML", result.getStringExtra("module"));
        Bundle bundle = result.getBundleExtra("bundle");
        assertEquals(permissionsRequired, bundle.getInt("error_code"));
        assertEquals("{" + Manifest.permission.CAMERA + "=false}", bundle.getString("permissions"));
    }

    @Test
    public void videoWithoutCameraOpensThePickerAndAnEmptyAnswerFails() {
        Activity activity = start(new String[]{"video/*"}, false);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("video/*", picker.getType());

        // A cancelled pick with no data finishes with 1002 and "Failed to get file from storage".
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1002, shadowOf(activity).getResultCode());
        assertEquals("Failed to get file from storage",
                shadowOf(activity).getResultIntent().getBundleExtra("bundle").getString("message"));
    }

    @Test
    public void imageWithoutCameraOffersTheChoiceAndNoGoesToTheCamera() {
        Activity activity = start(new String[]{"image/*"}, false);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The negative button leads to the camera path, which starts with the permission request.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), request.getComponent().getClassName());
    }

    @Test
    @Config(shadows = WebViewProviderStandIn.class)
    public void pickedImageIsCroppedAndCompressedIntoTheResult() throws Exception {
        Activity activity = start(new String[]{"image/*"}, false);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        File picked = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A square 1600 by 1600 PNG. The 1.6 ratio checked at the end can therefore come only
            // from cropping.
            Bitmap.createBitmap(1600, 1600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picker answers with a file uri as the intent data.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        shadowOf(Looper.getMainLooper()).idle();

        // The picked image goes to the cropper. The test runs CropImageActivity with that intent
        // and returns its result intent to the workflow.
        Intent crop = shadowOf(activity).getNextStartedActivity();
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        cropper.findViewById(R.id.crop_image_menu_crop).performClick();
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Uri result = shadowOf(activity).getResultIntent().getParcelableExtra("mediaFileUri");
        Bitmap card = BitmapFactory.decodeFile(result.getPath());
        // The returned card is at most Compressor.MAX_WIDTH wide and has a width-to-height ratio
        // of 1.6, within 0.02.
        assertTrue(card.getWidth() <= Compressor.MAX_WIDTH);
        assertEquals(1.6, card.getWidth() / (double) card.getHeight(), 0.02);
    }

    @Test
    public void backPressCancelsWithResponse1010() {
        Activity activity = start(new String[]{"video/*"}, false);
        ((androidx.activity.ComponentActivity) activity).getOnBackPressedDispatcher().onBackPressed();
        // Back finishes with result code 1010, while the bundle's error_code is 1002. The two
        // codes differ.
        assertEquals(1010, shadowOf(activity).getResultCode());
        assertEquals(1002, shadowOf(activity).getResultIntent().getBundleExtra("bundle").getInt("error_code"));
    }
}
