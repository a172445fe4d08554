/*
 * Shows a recorded video for review and either returns it to the calling activity or goes back to
 * recording. onCreateView reads the media URI, OTP and capture type from the activity-scoped
 * NativeCameraWorkflowViewModel, then binds the views, the VideoView and the buttons. Once the
 * video is prepared, a main-looper Handler reposts a runnable that moves the seek bar and elapsed
 * time, and releasing the seek bar seeks the video. Retake puts the workflow fragment back into
 * the container, and submit sets an OK result carrying the URI and finishes the activity. Both
 * buttons and onDestroyView clear the handler's queue first.
 */
package com.torvenor.kyc_native_camera.ui;

import W4.DrawableIds;
import W4.LayoutIds;
import W4.ViewIds;

import com.torvenor.kyc_ml.video.TimeFormatter;

import viewmodel.NativeCameraWorkflowViewModel;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.torvenor.kyc_native_camera.model.TorvenorNativeCameraState;

import in.torvenor.sdk.gateway.enums.ModuleType;

import java.util.Objects;

public final class TorvenorVideoPreviewFragment extends Fragment {
    private Uri filePath;
    private ImageView imagePreview;
    private ImageView imagePlay;
    private TextView retakeVideo;
    private TextView submitVideo;
    private VideoView videoView;

    private SeekBar playerSeekbar;
    private TextView txtCurrentTime;
    private TextView txtTotalTime;
    private TextView txtPrevOtpTorvenor;
    private LinearLayout torvenorLnrPrevOtp;
    private LinearLayout otpContainer;

    private String otp;
    private String type;

    private NativeCameraWorkflowViewModel nativeCameraWorkflowViewModel;

    private AppCompatActivity activity;

    /**
     * Positions and duration are the millisecond values VideoView returns, kept as doubles and
     * cast to int or long where the seek bar and TimeFormatter need them.
     */
    private double currentPosition;
    private double duration;
    /**
     * Stays null until startProgressTracking creates it after the video is prepared.
     */
    public Handler handler;
    private Runnable runnable;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // The host must be an AppCompatActivity; requireNonNull throws if the fragment has no
        // activity.
        activity = (AppCompatActivity) Objects.requireNonNull(getActivity());
        // Scoping to the activity gives this fragment the same view model instance the recording
        // fragment wrote the URI and camera state into.
        nativeCameraWorkflowViewModel = new ViewModelProvider(requireActivity()).get(NativeCameraWorkflowViewModel.class);
        View view = inflater.inflate(LayoutIds.fragmentVideoPreview, container, false);

        // Must run before bindViews, which reads otp and type and passes filePath to the
        // VideoView.
        loadWorkflowState();

        bindViews(view);

        return view;
    }

    private void loadWorkflowState() {
        Uri uri = nativeCameraWorkflowViewModel.getMediaUri();
        // A null URI leaves filePath unchanged, which is null on a new fragment.
        if (uri != null) {
            filePath = uri;
        }

        TorvenorNativeCameraState cameraState = nativeCameraWorkflowViewModel.getCameraState();
        // Missing camera state leaves otp and type null, so the OTP row stays hidden.
        this.otp = cameraState != null ? cameraState.getOtp() : null;
        this.type = cameraState != null ? cameraState.getType() : null;
    }

    private void bindViews(View view) {
        imagePreview = view.findViewById(ViewIds.imagePreview);

        imagePlay = view.findViewById(ViewIds.imagePlay);

        retakeVideo = view.findViewById(ViewIds.retakeVideo);

        submitVideo = view.findViewById(ViewIds.submitVideo);

        videoView = view.findViewById(ViewIds.videoView);

        playerSeekbar = view.findViewById(ViewIds.playerSeekbar);

        txtCurrentTime = view.findViewById(ViewIds.txtCurrentTime);

        txtTotalTime = view.findViewById(ViewIds.txtTotalTime);

        otpContainer = view.findViewById(ViewIds.otpContainer);

        txtPrevOtpTorvenor = view.findViewById(ViewIds.txtPrevOtpTorvenor);

        torvenorLnrPrevOtp = view.findViewById(ViewIds.torvenorLnrPrevOtp);

        // Hidden by default. For example, otp "4821" with any type other than "otp_none" shows
        // "OTP 4821", while an empty otp stays hidden.
        torvenorLnrPrevOtp.setVisibility(View.GONE);

        imagePreview.setVisibility(View.VISIBLE);

        // The OTP row is shown only when an OTP exists and the capture type uses one
        if (this.otp != null) {
            if (this.otp.length() > 0 && !"otp_none".equals(this.type)) {
                torvenorLnrPrevOtp.setVisibility(View.VISIBLE);
                txtPrevOtpTorvenor.setText("OTP " + this.otp);
            }
        }

        setupVideo();

        retakeVideo.setOnClickListener(v -> {
            // Pending ticks are cleared before the transaction so none run against views being
            // removed.
            stopProgressUpdates();
            // No back-stack entry is added, so back does not return to this preview.
            requireActivity().getSupportFragmentManager().beginTransaction()
                    .replace(ViewIds.fragmentContainer, new NativeCameraWorkflowFragment()).commit();
        });

        imagePlay.setOnClickListener(v -> togglePlayback());

        submitVideo.setOnClickListener(v -> {
            stopProgressUpdates();
            finishWithResult();
        });
    }

    private void setupVideo() {
        videoView.setVideoURI(filePath);

        // Completion only resets the icon; the progress runnable keeps reposting.
        videoView.setOnCompletionListener(mediaPlayer -> imagePlay.setImageResource(DrawableIds.PLAY));

        // Tracking waits for preparation because the duration is only known once the video is
        // prepared.
        videoView.setOnPreparedListener(mediaPlayer -> startProgressTracking());
    }

    private void startProgressTracking() {
        currentPosition = videoView.getCurrentPosition();

        duration = videoView.getDuration();

        txtTotalTime.setText(TimeFormatter.Companion.formatMillis((long) duration));

        txtCurrentTime.setText(TimeFormatter.Companion.formatMillis((long) currentPosition));

        // The seek bar works in milliseconds, so progress maps straight to positions: a 12500 ms
        // video gets max 12500, and halfway is 6250.
        playerSeekbar.setMax((int) duration);

        // A main-looper handler lets the runnable update views directly.
        setHandler(new Handler(Looper.getMainLooper()));
        // Refreshes the seek bar and elapsed time once a second
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                try {
                    setCurrentPosition(videoView.getCurrentPosition());
                    playerSeekbar.setProgress((int) getCurrentPosition());
                    txtCurrentTime.setText(TimeFormatter.Companion.formatMillis((long) getCurrentPosition()));
                    // The runnable reschedules itself, so it keeps running until
                    // stopProgressUpdates clears the queue.
                    getHandler().postDelayed(this, 1000L);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        };
        this.runnable = runnable;
        // The first tick comes one second after preparation.
        getHandler().postDelayed(runnable, 1000L);

        playerSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeking happens only when the drag is released. The progress value is already in
                // milliseconds and goes to seekTo unchanged.
                setCurrentPosition(seekBar.getProgress());
                videoView.seekTo((int) getCurrentPosition());
            }
        });
    }

    private void togglePlayback() {
        // The icon shows the next action: PLAY while paused, PAUSE while playing.
        if (videoView.isPlaying()) {
            videoView.pause();
            imagePlay.setImageResource(DrawableIds.PLAY);
            return;
        }
        videoView.start();
        imagePlay.setImageResource(DrawableIds.PAUSE);
    }

    private void finishWithResult() {
        Uri uri = nativeCameraWorkflowViewModel.getMediaUri();
        if (uri != null) {
            Intent intent = new Intent();
            // The caller reads the URI under "mediaFileUri" and the module name under "module".
            intent.putExtra("mediaFileUri", uri);
            intent.putExtra("module", ModuleType.KYC_NATIVE.toString());
            // If the view model has no file URI, no result is set and the activity stays open, but
            // progress updates have already stopped.
            requireActivity().setResult(Activity.RESULT_OK, intent);
            // setResult comes before finish so the caller receives the result.
            requireActivity().finish();
        }
    }

    @Override
    public void onDestroyView() {
        // Leaving by back, rotation or the host closing also stops the timer; a new view restarts
        // it once its video is prepared.
        stopProgressUpdates();
        super.onDestroyView();
    }

    private void stopProgressUpdates() {
        // The handler exists only once the video has been prepared
        if (handler != null) {
            // A null token removes every pending callback and message, including the
            // self-reposting runnable.
            getHandler().removeCallbacksAndMessages(null);
        }
    }

    /**
     * The runnable and the seek bar listener read and write the position through these accessors.
     */
    public final double getCurrentPosition() {
        return this.currentPosition;
    }

    public final Handler getHandler() {
        return this.handler;
    }

    public final void setCurrentPosition(double currentPosition) {
        this.currentPosition = currentPosition;
    }

    public final void setHandler(Handler value) {
        this.handler = value;
    }
}
