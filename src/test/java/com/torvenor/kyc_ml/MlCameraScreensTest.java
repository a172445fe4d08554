/*
 * Tests MlCameraActivity's camera and preview screens by pushing synthetic frames through
 * CameraStandIn and reading views, fragments and result intents. Each start() builds the activity
 * from a cameraObject JSON, an acceptType and captureEnabled=true, and keeps its controller in a
 * static field for later background and return cycles. For photos, capture appears only for a
 * suitable face, and document types go through CropImageActivity before returning. For video,
 * record appears after a face, a take stops on its own, and the preview fragment plays the
 * recording with a seek bar and timers. Native graphics mode lets drawn rectangles produce real
 * pixels that the assertions read back.
 */
package com.torvenor.kyc_ml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.lansaro.android.R;
import com.torvenor.digioimageprocess.cropper.CropImageActivity;
import com.torvenor.kyc_ml.video.TorvenorVideoFragment;
import com.torvenor.kyc_ml.video.TorvenorVideoPreviewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import camerastandin.CameraStandIn;
import com.torvenor.kyc_ml.visionProcessor.utils.TorvenorGraphicOverlay;
import overlay.Graphic;
import viewmodel.MlCameraWorkFlowViewModel;

/** The ML camera's photo, video and preview screens, on frames, pictures and recordings that the run makes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MlCameraScreensTest {

    /**
     * Default camera object for the video tests. They idle six seconds, past video_length 5, so a
     * take can stop by itself.
     */
    private static final String VIDEO = "{\"type\":\"otp_text\",\"otp\":\"4821\",\"video_length\":5}";

    /** The last started activity's controller, to send it to the background and back. */
    private static ActivityController<MlCameraActivity> controller;

    private static AppCompatActivity start(String accept) {
        return start(accept, VIDEO);
    }

    /**
     * Overwrites the shared controller on every call. Tests that pause and resume through it
     * therefore act on the activity started most recently, including the one preview() starts.
     */
    private static AppCompatActivity start(String accept, String cameraObject) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MlCameraActivity.class)
                .putExtra("cameraObject", cameraObject)
                .putExtra("acceptType", new String[]{accept})
                .putExtra("captureEnabled", true);
        controller = Robolectric.buildActivity(MlCameraActivity.class, intent).setup();
        AppCompatActivity activity = controller.get();
        // Drains the looper, so the permission screen the workflow starts is already recorded when
        // grant() looks for it.
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the permission screen that the workflow or a camera screen opened. */
    private static void grant(Activity activity) {
        // Replies RESULT_OK with an empty intent to the next started activity. That activity must
        // be the permission screen, or the wrong request is answered.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        idle();
    }

    /** A frame of the given size in one colour, with a dark "face" where [face] says (or none). */
    private static Bitmap frame(int width, int height, Rect face) {
        // A white ARGB_8888 background, so the dark rectangle is the only non-white area the
        // camera pipeline sees.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        if (face != null) {
            new Canvas(bitmap).drawRect(face, paint(Color.DKGRAY));
        }
        return bitmap;
    }

    private static Paint paint(int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        return paint;
    }

    /**
     * Feeds the frame to the camera, then drains the looper so detection results reach the views
     * before the caller asserts.
     */
    private static void show(Bitmap frame) {
        CameraStandIn.show(frame);
        idle();
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp")
    public void photoShowsCaptureOnlyForAFaceInTheFrameAndProceedReturnsThePicture() {
        AppCompatActivity activity = start("image/*", "{\"type\":\"face\"}");
        grant(activity);
        // An empty frame and a 50 by 50 face in the corner both leave capture hidden. A 100 by 250
        // face lower in the frame shows it.
        show(frame(360, 760, null));
        assertEquals(View.GONE, visibility(activity, R.id.kyc_ml_btn_capture));
        show(frame(360, 760, new Rect(10, 10, 60, 60)));
        assertEquals(View.GONE, visibility(activity, R.id.kyc_ml_btn_capture));
        show(frame(360, 760, new Rect(40, 150, 140, 400)));
        assertEquals(View.VISIBLE, visibility(activity, R.id.kyc_ml_btn_capture));

        // Capture swaps the capture button for the review layout. Retry hides the review again, so
        // a new frame and capture are needed before proceed.
        activity.findViewById(R.id.kyc_ml_btn_capture).performClick();
        idle();
        assertEquals(View.VISIBLE, visibility(activity, R.id.kyc_ml_review_layout));
        assertEquals(View.GONE, visibility(activity, R.id.kyc_ml_btn_capture));
        activity.findViewById(R.id.kyc_ml_btn_retry).performClick();
        idle();
        assertEquals(View.GONE, visibility(activity, R.id.kyc_ml_review_layout));
        show(frame(360, 760, new Rect(40, 150, 140, 400)));
        activity.findViewById(R.id.kyc_ml_btn_capture).performClick();
        idle();
        activity.findViewById(R.id.kyc_ml_btn_proceed).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Uri photo = shadowOf(activity).getResultIntent().getParcelableExtra("mediaFileUri");
        // The result uri is read through its path, so it must point at a file.
        Bitmap picture = BitmapFactory.decodeFile(photo.getPath());
        // The front camera's picture is mirrored: the face on the frame's left is on its right.
        assertEquals(360, picture.getWidth());
        // The face spans x 40..140 on a 360 px frame. Mirrored, that becomes 220..320, so x 270 is
        // dark and x 90, the unmirrored spot, is light.
        assertTrue(Color.red(picture.getPixel(270, 300)) < 128);
        assertTrue(Color.red(picture.getPixel(90, 300)) > 128);
    }

    @Test
    public void documentPhotoIsCroppedToACardBeforeItReturns() {
        AppCompatActivity activity = start("image/*", "{\"type\":\"pan\"}");
        grant(activity);
        // The card rectangle is 240 by 150, which gives the 1.6 ratio expected after cropping.
        show(frame(360, 760, new Rect(60, 300, 300, 450)));
        activity.findViewById(R.id.kyc_ml_btn_capture).performClick();
        idle();
        activity.findViewById(R.id.kyc_ml_btn_proceed).performClick();
        // For a document, proceed starts the cropper. The test runs CropImageActivity with that
        // intent, presses crop, and returns its result intent to the camera screen.
        Intent crop = shadowOf(activity).getNextStartedActivity();
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        cropper.findViewById(R.id.crop_image_menu_crop).performClick();
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
        idle();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Uri card = shadowOf(activity).getResultIntent().getParcelableExtra("mediaFileUri");
        Bitmap picture = BitmapFactory.decodeFile(card.getPath());
        // The returned picture keeps a width-to-height ratio of 1.6, within 0.02.
        assertEquals(1.6, picture.getWidth() / (double) picture.getHeight(), 0.02);
    }

    @Test
    public void videoShowsRecordAfterTheFirstFaceStopsByItselfAndPreviewsTheRecording() throws Exception {
        // Microphone permission is granted on the application before start, in addition to
        // answering the permission screens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AppCompatActivity activity = start("video/*");
        // Video takes two grants, answering two permission screens in turn.
        grant(activity);
        grant(activity);
        // The camera returns this 12-byte file as its recording.
        CameraStandIn.setClip(new File(recording().getPath()));
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Captures what the screen writes to MediaStore item 1, where the test expects the saved
        // video to go.
        shadowOf(activity.getContentResolver())
                .registerOutputStream(Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/1"), saved);

        show(frame(360, 640, null));
        assertEquals(View.GONE, visibility(activity, R.id.kyc_ml_record_button));
        show(frame(360, 640, new Rect(100, 200, 260, 420)));
        assertEquals(View.VISIBLE, visibility(activity, R.id.kyc_ml_record_button));
        // The OTP header shows the "otp" value from the camera object.
        assertEquals("4821", ((TextView) activity.findViewById(R.id.kyc_ml_otp_header_text)).getText().toString());

        activity.findViewById(R.id.kyc_ml_record_button).performClick();
        idle();
        // Once recording starts, the restart button appears.
        assertEquals(View.VISIBLE, visibility(activity, R.id.kyc_ml_restart_button));
        // Six seconds of looper time outlasts video_length 5, so the take ends without another
        // click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.kyc_ml_fragment_container)
                instanceof TorvenorVideoPreviewFragment);
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/1",
                shadowOf((VideoView) activity.findViewById(R.id.kyc_ml_video_view)).getVideoURIString());
        // All 12 bytes of the recording reach the MediaStore stream, so the file is copied whole.
        assertEquals(12, saved.size());
    }

    @Test
    public void retryAfterACancelledCropStillDetectsAfterTheAppComesBack() {
        AppCompatActivity activity = start("image/*", "{\"type\":\"pan\"}");
        grant(activity);
        show(frame(360, 760, new Rect(60, 300, 300, 450)));
        activity.findViewById(R.id.kyc_ml_btn_capture).performClick();
        idle();
        activity.findViewById(R.id.kyc_ml_btn_proceed).performClick();
        // The crop is cancelled with no data intent, so nothing returns and the screen stays open.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        activity.findViewById(R.id.kyc_ml_btn_retry).performClick();
        idle();
        // Sends the activity to the background and back through the shared controller, after a
        // retry that followed the cancelled crop.
        controller.pause().stop().restart().resume();
        idle();
        // A frame reaches detection, which hides the gesture guidance that the resume showed.
        show(frame(360, 760, null));
        assertEquals(View.GONE, visibility(activity, R.id.kyc_ml_gesture_layout));
    }

    @Test
    public void videoRecordComesBackWithTheFaceAndBackCancelsOnlyTheRunningTake() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AppCompatActivity activity = start("video/*");
        grant(activity);
        grant(activity);
        CameraStandIn.setClip(new File(recording().getPath()));
        // The face is seen, lost and seen again. The record button must still be visible after the
        // second sighting.
        show(frame(360, 640, new Rect(100, 200, 260, 420)));
        show(frame(360, 640, null));
        show(frame(360, 640, new Rect(100, 200, 260, 420)));
        assertEquals(View.VISIBLE, visibility(activity, R.id.kyc_ml_record_button));

        activity.findViewById(R.id.kyc_ml_record_button).performClick();
        idle();
        // Back during a take cancels only that take. The screen stays, and record shows again for
        // a new attempt.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertEquals(View.VISIBLE, visibility(activity, R.id.kyc_ml_record_button));
        activity.findViewById(R.id.kyc_ml_record_button).performClick();
        // The second take runs to its end and opens the preview.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.kyc_ml_fragment_container)
                instanceof TorvenorVideoPreviewFragment);
    }

    @Test
    public void cameraScreensEndWithTheirCodesOnBackAndOnAFailedRecording() {
        AppCompatActivity photo = start("image/*", "{\"type\":\"face\"}");
        grant(photo);
        photo.getOnBackPressedDispatcher().onBackPressed();
        // Back on the photo screen finishes with -1000.
        assertEquals(-1000, shadowOf(photo).getResultCode());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With no clip, the recording fails. The screen then finishes with 1002, both as the
        // result code and in the "bundle" extra's error_code.
        CameraStandIn.setClip(null);
        AppCompatActivity video = start("video/*");
        grant(video);
        grant(video);
        show(frame(360, 640, new Rect(100, 200, 260, 420)));
        video.findViewById(R.id.kyc_ml_record_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(video.isFinishing());
        assertEquals(1002, shadowOf(video).getResultCode());
        assertEquals(1002, shadowOf(video).getResultIntent().getBundleExtra("bundle").getInt("error_code"));
    }

    /** The screen that the video screen hands a recording to. */
    private static AppCompatActivity preview(Uri recording) {
        // Starts a video activity, then puts the recording in the activity-scoped view model
        // before adding the preview fragment, which then plays that uri.
        AppCompatActivity activity = start("video/*");
        new ViewModelProvider(activity).get(MlCameraWorkFlowViewModel.class).setOutputUri(recording);
        // commitNow swaps the fragment in synchronously, so its views exist when preview()
        // returns.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.kyc_ml_fragment_container, new TorvenorVideoPreviewFragment()).commitNow();
        return activity;
    }

    private static Uri recording() throws Exception {
        // Writes the same cache file on each call. The file has exactly 12 bytes, the size the
        // copy check expects.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "take.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        }
        return Uri.fromFile(file);
    }

    @Test
    public void previewPlaysTheRecordingWithSeekBarAndTimesAndDoneReturnsIt() throws Exception {
        Uri recording = recording();
        AppCompatActivity activity = preview(recording);
        VideoView video = activity.findViewById(R.id.kyc_ml_video_view);
        ShadowVideoView player = shadowOf(video);
        assertEquals(recording.toString(), player.getVideoURIString());
        // A 65000 ms duration shows as "01:05", 65 seconds being 1 minute 5 seconds. The UI is set
        // up only after onPrepared.
        player.setDuration(65000);
        player.getOnPreparedListener().onPrepared(null);
        assertEquals("01:05", ((TextView) activity.findViewById(R.id.kyc_ml_preview_duration_text)).getText().toString());
        assertEquals("OTP 4821", ((TextView) activity.findViewById(R.id.kyc_ml_preview_otp_text)).getText().toString());

        activity.findViewById(R.id.kyc_ml_play_pause_button).performClick();
        assertTrue(video.isPlaying());
        SeekBar seekBar = activity.findViewById(R.id.kyc_ml_seek_bar);
        // The seek bar's maximum is the duration in milliseconds.
        assertEquals(65000, seekBar.getMax());
        seekBar.setProgress(30000);
        // Releasing the bar at 30000 seeks there. After one second of looper time, the
        // current-time text shows "00:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:30", ((TextView) activity.findViewById(R.id.kyc_ml_current_time_text)).getText().toString());

        // Done finishes with RESULT_OK, the recording's uri and the KYC_ML module tag.
        activity.findViewById(R.id.kyc_ml_done_button).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(recording, shadowOf(activity).getResultIntent().getParcelableExtra("mediaFileUri"));
        assertEquals("KYC_ML", shadowOf(activity).getResultIntent().getStringExtra("module"));
    }

    @Test
    public void retakeAndBackOnThePreviewOpenANewVideoScreen() throws Exception {
        AppCompatActivity activity = preview(recording());
        // Retake opens a fresh TorvenorVideoFragment. So does back on a second preview.
        shadowOf((VideoView) activity.findViewById(R.id.kyc_ml_video_view)).getOnPreparedListener().onPrepared(null);
        activity.findViewById(R.id.kyc_ml_retake_button).performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.kyc_ml_fragment_container) instanceof TorvenorVideoFragment);

        activity = preview(recording());
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.kyc_ml_fragment_container) instanceof TorvenorVideoFragment);
    }

    @Test
    public void previewLeftBeforePlaybackIsPreparedRetakesOrReturns() throws Exception {
        AppCompatActivity activity = preview(recording());
        // Without onPrepared ever running, retake and done still work.
        activity.findViewById(R.id.kyc_ml_retake_button).performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.kyc_ml_fragment_container) instanceof TorvenorVideoFragment);
        activity = preview(recording());
        activity.findViewById(R.id.kyc_ml_done_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void previewLeftByBackStopsPollingAndLeavesNoBackHandler() throws Exception {
        AppCompatActivity activity = preview(recording());
        // Keeps the fragment that back removes, to check that it stops updating.
        TorvenorVideoPreviewFragment left = (TorvenorVideoPreviewFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.kyc_ml_fragment_container);
        VideoView video = activity.findViewById(R.id.kyc_ml_video_view);
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        // After back, seeking the player to 30000 and idling two seconds leaves the removed
        // fragment's position at 0, so its polling has stopped.
        video.seekTo(30000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, left.getCurrentPosition(), 0);

        // Back on the video screen, after the app went to the background and came back.
        controller.pause().stop().restart().resume();
        // Back on the video screen, after background and return, finishes with 1002. So the
        // preview left no back handler to catch it.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1002, shadowOf(activity).getResultCode());
    }

    @Test
    public void overlayDrawsImageCoordinatesScaledCroppedAndMirroredAsThePreviewOnEveryFrame() {
        TorvenorGraphicOverlay overlay = new TorvenorGraphicOverlay(RuntimeEnvironment.getApplication(), null);
        overlay.layout(0, 0, 200, 200);
        // A 200 by 100 image in a 200 by 200 view, with the last argument true so the drawing is
        // mirrored.
        overlay.setImageDimensions(200, 100, true);
        overlay.addGraphic(new Graphic(overlay) {
            @Override
            public void draw(Canvas canvas) {
                canvas.drawRect(translateX(50), translateY(10), translateX(70), translateY(40), paint(Color.BLACK));
            }
        });
        // Drawing twice checks that the same mapping holds on each frame and does not build up
        // across draws.
        for (int i = 0; i < 2; i++) {
            Bitmap drawn = frame(200, 200, null);
            overlay.draw(new Canvas(drawn));
            // The image fills the view's height at scale 2 with 100 px cut off each side, so x 50..70
            // lands at 0..40 and, mirrored, at 160..200.
            assertEquals(Color.BLACK, drawn.getPixel(180, 50));
            // x 120 lies outside 160..200, and x 20 is where the rectangle would land unmirrored.
            // Both stay white.
            assertEquals(Color.WHITE, drawn.getPixel(120, 50));
            assertEquals(Color.WHITE, drawn.getPixel(20, 50));
        }
    }
}
