/*
 * Drives NativeCameraActivity under Robolectric through its camera and gallery routes. Each app it
 * starts (permissions screen, camera, picker, crop screen) is stood in for by answering the
 * started intent with a result. launch builds the activity from an intent carrying a camera-object
 * JSON, an accept type and a capture flag, and answer delivers one result and returns whatever the
 * activity starts next. Every result must be followed by idling the main looper so the activity's
 * queued work has run before the asserts. Tests that open the camera's output URI first create
 * FileProvider so that content URI resolves.
 */
package com.torvenor.kyc_native_camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.lansaro.android.R;
import com.torvenor.digioimageprocess.cropper.CropImageActivity;
import com.torvenor.kyc_native_camera.provider.NativeCameraProvider;
import com.torvenor.kyc_native_camera.ui.TorvenorVideoPreviewFragment;
import com.torvenor.torvenor_permissions.PermissionsActivity;

import in.torvenor.sdk.gateway.enums.ModuleType;
import in.torvenor.sdk.gateway.interfaces.FeatureRegistrationInterface;
import in.torvenor.sdk.gateway.providersList.AvailableFeatureRegistrationInterfaces;
import standins.WebViewProviderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** The native camera workflow, started from NativeCameraActivity's own intent; the run answers the camera, picker and crop apps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeCameraWorkflowTest {

    /**
     * Only the activity is kept; tests that recreate it need the controller from launch instead.
     */
    private static Activity start(String accept, boolean captureEnabled) {
        return launch(accept, captureEnabled).get();
    }

    /**
     * video_length 5 in the camera object is what the video test later expects as the capture
     * intent's duration limit, and the otp value feeds the video preview's OTP row.
     */
    private static ActivityController<NativeCameraActivity> launch(String accept, boolean captureEnabled) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NativeCameraActivity.class)
                .putExtra("cameraObject", "{\"type\":\"otp_text\",\"otp\":\"4821\",\"video_length\":5}")
                .putExtra("acceptType", new String[]{accept})
                .putExtra("captureEnabled", captureEnabled);
        // setup() takes the activity through create, start and resume (plus post-create and
        // visible), and the idle that follows runs its first posted work, so the permissions
        // request or source dialog exists on return.
        ActivityController<NativeCameraActivity> controller = Robolectric.buildActivity(NativeCameraActivity.class, intent).setup();
        idle();
        return controller;
    }

    /**
     * Runs every task queued on the main looper, so results and posts the activity handles take
     * effect before the next assert.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * getNextStartedActivity removes the pending request from the queue, so the returned intent is
     * the one started while handling the result, or null if nothing was started. Answering the
     * permissions request with RESULT_OK yields the camera or picker intent this way.
     */
    private static Intent answer(Activity activity, int code, Intent data) {
        Intent request = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(request, code, data);
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * An 800 by 600 solid-colour bitmap written as PNG at quality 100 gives a decodable, non-empty
     * picture. The try-with-resources closes the passed stream, so each call needs a freshly
     * opened one.
     */
    private static void writePicture(OutputStream out) throws Exception {
        Bitmap picture = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(30, 90, 200));
        try (OutputStream o = out) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }

    /**
     * Fails the test unless the activity finished with RESULT_OK and module "KYC_NATIVE", then
     * hands back the mediaFileUri extra for the caller to check.
     */
    private static Uri resultUri(Activity activity) {
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("KYC_NATIVE", result.getStringExtra("module"));
        return result.getParcelableExtra("mediaFileUri");
    }

    @Test
    public void providerRegistersTheFeatureThatStartsNativeCameraActivity() {
        // Creating the provider runs its registration into the
        // AvailableFeatureRegistrationInterfaces singleton. The activity below is only built,
        // never created, because it is used solely as the ComponentActivity argument.
        Robolectric.buildContentProvider(NativeCameraProvider.class).create();
        FeatureRegistrationInterface feature =
                AvailableFeatureRegistrationInterfaces.INSTANCE.getFeatureInterfaceForModuleType(ModuleType.KYC_NATIVE);
        Activity host = Robolectric.buildActivity(NativeCameraActivity.class).get();
        assertEquals(NativeCameraActivity.class.getName(),
                feature.getModuleIntent((androidx.activity.ComponentActivity) host).getComponent().getClassName());
    }

    @Test
    public void cameraImageIsPreviewedAndUseReturnsTheCompressedPicture() throws Exception {
        Robolectric.buildContentProvider(FileProvider.class).create();
        Activity activity = start("image/*", true);
        // peek leaves the permissions request queued so answer can take and reply to it.
        Intent permissions = shadowOf(activity).peekNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), permissions.getComponent().getClassName());
        Intent capture = answer(activity, Activity.RESULT_OK, null);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is told to write to a FileProvider content URI under this authority. The test
        // writes the picture there itself, as a camera app would.
        assertEquals("com.lansaro.android.fileprovider", output.getAuthority());
        writePicture(activity.getContentResolver().openOutputStream(output));
        // Data is null because the camera result carries no URI; the picture is read back from the
        // EXTRA_OUTPUT location.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        idle();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.native_camera_preview_container).getVisibility());
        activity.findViewById(R.id.native_camera_use_button).performClick();
        File compressed = new File(resultUri(activity).getPath());
        // The returned file lives in a directory named "compressed", which shows the picture went
        // through compression rather than being returned as captured.
        assertEquals("compressed", compressed.getParentFile().getName());
        assertTrue(compressed.length() > 0);
    }

    @Test
    public void retakeClearsThePictureAndAsksForTheCameraAgain() throws Exception {
        Robolectric.buildContentProvider(FileProvider.class).create();
        Activity activity = start("image/*", true);
        Intent capture = answer(activity, Activity.RESULT_OK, null);
        writePicture(activity.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        idle();
        // Retake must lead back to the permissions request rather than straight to the camera, and
        // must not finish the activity.
        activity.findViewById(R.id.native_camera_retake_button).performClick();
        idle();
        assertEquals(PermissionsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void videoGoesToThePreviewWithItsOtpAndSubmitReturnsTheVideo() throws Exception {
        Activity activity = start("video/*", true);
        // Video capture asks for two permissions in one request.
        assertEquals(2, shadowOf(activity).peekNextStartedActivity().getStringArrayExtra("permissions").length);
        Intent capture = answer(activity, Activity.RESULT_OK, null);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        assertEquals(5, capture.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        // 10485760 is 10 × 1024 × 1024, so the camera is capped at 10 MiB of video.
        assertEquals(10485760L, capture.getLongExtra(MediaStore.EXTRA_SIZE_LIMIT, 0));
        File video = new File(activity.getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            // Four bytes suffice because the test only checks routing and the returned URI; the
            // video is never played.
            out.write(new byte[]{0, 0, 0, 24});
        }
        // Unlike the image route, the video comes back as the result's data URI.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        idle();

        assertTrue(((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.native_camera_fragment_container) instanceof TorvenorVideoPreviewFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.native_camera_video_otp_row).getVisibility());
        activity.findViewById(R.id.native_camera_video_submit).performClick();
        // Submit returns the captured URI as is, with no copy or compression.
        assertEquals(Uri.fromFile(video), resultUri(activity));
    }

    @Test
    @Config(shadows = WebViewProviderStandIn.class)
    public void galleryPictureIsCroppedCompressedAndReturned() throws Exception {
        // With capture disabled the activity first shows a source dialog; its positive button
        // leads to the image picker.
        Activity activity = start("image/*", false);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent pick = shadowOf(activity).peekNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        File picked = new File(activity.getCacheDir(), "picked.png");
        writePicture(new FileOutputStream(picked));
        // The picked file goes to CropImageActivity before anything is returned.
        Intent crop = answer(activity, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());

        File cropped = new File(activity.getCacheDir(), "cropped.png");
        writePicture(new FileOutputStream(cropped));
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(cropped)));
        idle();
        // The compressed file keeps the cropped file's name: cropped.png becomes
        // cacheDir/compressed/cropped.png.
        assertEquals(new File(new File(activity.getCacheDir(), "compressed"), "cropped.png").getPath(),
                resultUri(activity).getPath());
    }

    @Test
    public void cancelsCloseWithTheCodesThatTheGatewayReads() {
        Robolectric.buildContentProvider(FileProvider.class).create();
        Activity back = start("video/*", false);
        ((androidx.activity.ComponentActivity) back).getOnBackPressedDispatcher().onBackPressed();
        // A back press finishes with result code 1010 while the bundle's error_code is 1002 and
        // step is "N/A". Result code and error code differ here.
        assertEquals(1010, shadowOf(back).getResultCode());
        Bundle bundle = shadowOf(back).getResultIntent().getBundleExtra("bundle");
        assertEquals(1002, bundle.getInt("error_code"));
        assertEquals("N/A", bundle.getString("step"));

        Activity dialogCancelled = start("image/*", false);
        ShadowDialog.getLatestDialog().cancel();
        idle();
        // Cancelling the source dialog finishes with -1000.
        assertEquals(-1000, shadowOf(dialogCancelled).getResultCode());

        Activity cameraCancelled = start("image/*", true);
        Intent capture = answer(cameraCancelled, Activity.RESULT_OK, null);
        shadowOf(cameraCancelled).receiveResult(capture, Activity.RESULT_CANCELED, null);
        idle();
        // A camera that returns RESULT_CANCELED ends the flow with result code 1002 and the
        // message "Media capture failed".
        assertEquals(1002, shadowOf(cameraCancelled).getResultCode());
        assertEquals("Media capture failed",
                shadowOf(cameraCancelled).getResultIntent().getBundleExtra("bundle").getString("message"));
    }

    @Test
    public void recreatedWhileTheCameraIsOpenWaitsForItsPicture() throws Exception {
        Robolectric.buildContentProvider(FileProvider.class).create();
        ActivityController<NativeCameraActivity> controller = launch("image/*", true);
        Intent capture = answer(controller.get(), Activity.RESULT_OK, null);
        // The picture is written before recreation, as if the camera saved it while the activity
        // was being rebuilt.
        writePicture(controller.get().getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
        Activity activity = controller.recreate().get();
        idle();
        // The recreated activity must not start permissions or the camera again. The later use
        // click works only if the pending output URI survived recreation.
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        idle();
        activity.findViewById(R.id.native_camera_use_button).performClick();
        assertTrue(new File(resultUri(activity).getPath()).length() > 0);
    }

    @Test
    public void leavingTheVideoPreviewStopsItsProgressUpdates() {
        Activity activity = start("video/*", true);
        Intent capture = answer(activity, Activity.RESULT_OK, null);
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/video/7")));
        idle();
        FragmentManager fragments = ((FragmentActivity) activity).getSupportFragmentManager();
        TorvenorVideoPreviewFragment preview =
                (TorvenorVideoPreviewFragment) fragments.findFragmentById(R.id.native_camera_fragment_container);
        // Robolectric prepares no media, so onPrepared is fired by hand (with a null player) to
        // start the preview's progress updates.
        shadowOf((VideoView) activity.findViewById(R.id.native_camera_video_view)).getOnPreparedListener().onPrepared(null);
        fragments.beginTransaction().remove(preview).commitNow();
        // After removal the fragment's handler must hold no messages with what 0, which is how the
        // progress updates are checked.
        assertFalse(preview.getHandler().hasMessages(0));
    }

    @Test
    @Config(shadows = WebViewProviderStandIn.class)
    public void galleryVideoIsReturnedAsPicked() {
        // No dialog is answered on this route; the first started activity is answered directly
        // with the picked URI.
        Activity activity = start("video/*", false);
        Uri video = Uri.parse("content://media/video/7");
        answer(activity, Activity.RESULT_OK, new Intent().setData(video));
        assertEquals(video, resultUri(activity));
    }
}
