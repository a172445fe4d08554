/*
 * Plays back the recorded video whose URI the activity-scoped workflow view model holds, with
 * play/pause, a seek bar, elapsed and total time labels, and an OTP label when the camera config
 * calls for one. onCreateView fetches the view model and inflates the binding, then setupViews
 * configures the OTP label, the video source and the button listeners. Playback controls are set
 * up only when the video view reports it is prepared, which also creates the main-thread handler
 * that refreshes progress once a second. Retake and back replace this screen with a new
 * TorvenorVideoFragment, and Done hands the URI back to the host activity; each of these paths
 * stops the progress updates first.
 */
package com.torvenor.kyc_ml.video;

import kycmlbinding.TorvenorPreviewVideoBinding;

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
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import kotlin.jvm.internal.Intrinsics;

import in.torvenor.sdk.gateway.enums.ModuleType;

import kycmlres.Drawables;
import kycmlres.ViewIds;
import kycmlmodel.CameraConfig;
import viewmodel.MlCameraWorkFlowViewModel;

/**
 * Fragment responsible for previewing recorded videos and allowing users to review, retake, or accept them.
 * This fragment handles video playback, seeking, and navigation to different workflow steps.
 */
public final class TorvenorVideoPreviewFragment extends Fragment {
    /**
     * Assigned in onCreateView; every method reads it through a check that throws if it is still
     * unset, so none of them may run before the view has been created.
     */
    private TorvenorPreviewVideoBinding torvenorPreviewVideoBinding;
    /**
     * Shared workflow state taken from the activity scope; it supplies the recorded media URI and
     * the camera config read by this screen.
     */
    private MlCameraWorkFlowViewModel mlCameraWorkFlowViewModel;
    /**
     * Kept in a field so onCreateView can register it with the activity's back-press dispatcher.
     */
    private OnBackPressedCallback backPressedCallback;
    private AppCompatActivity hostActivity;
    /**
     * Total length and last known playback position, both in milliseconds as reported by the
     * VideoView.
     */
    private double duration;
    private double currentPosition;
    /**
     * Created in initPlayback on the main looper; until then getHandler throws and
     * stopProgressUpdates finds nothing to remove.
     */
    public Handler handler;
    /**
     * Self-reposting progress task built in initPlayback.
     */
    private Runnable runnable;

    /**
     * Returns the view binding of the given fragment.
     */
    public static final TorvenorPreviewVideoBinding getBinding(TorvenorVideoPreviewFragment fragment) {
        // Static accessor through which the progress runnable and the seek listener read the
        // binding field.
        return fragment.torvenorPreviewVideoBinding;
    }

    /**
     * Returns the recorded media file URI to the host activity and finishes it.
     */
    private void finishWithResult() {
        // The URI comes from the shared view model; when it is null no result is set and the
        // activity stays open, so Done then only stops the progress updates.
        MlCameraWorkFlowViewModel viewModel = mlCameraWorkFlowViewModel;
        if (viewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mlCameraWorkFlowViewModel");
            viewModel = null;
        }
        Uri mediaFileUri = viewModel.getMediaFileUri();
        if (mediaFileUri != null) {
            Intent intent = new Intent();
            intent.putExtra("mediaFileUri", mediaFileUri);
            intent.putExtra("module", ModuleType.KYC_ML.toString());
            // The intent carries the URI under "mediaFileUri" and the module name under "module".
            requireActivity().setResult(Activity.RESULT_OK, intent);
            // Finishing right after setResult delivers the URI to whoever started the host
            // activity for a result.
            requireActivity().finish();
        }
    }

    /**
     * Sets up the video view with the recorded media file and configures playback callbacks.
     */
    private void setupVideoView() {
        // Each binding access is re-read and checked; the check throws if the binding is still
        // unset, so this method must run after onCreateView has assigned it.
        TorvenorPreviewVideoBinding torvenorPreviewVideoBinding2 = this.torvenorPreviewVideoBinding;
        TorvenorPreviewVideoBinding binding = null;
        if (torvenorPreviewVideoBinding2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("torvenorPreviewVideoBinding");
            torvenorPreviewVideoBinding2 = null;
        }
        VideoView videoView = torvenorPreviewVideoBinding2.videoView;
        MlCameraWorkFlowViewModel viewModel2 = this.mlCameraWorkFlowViewModel;
        if (viewModel2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mlCameraWorkFlowViewModel");
            viewModel2 = null;
        }
        // Setting the URI starts loading the video; the prepared listener registered below is what
        // later turns on the playback controls.
        videoView.setVideoURI(viewModel2.getMediaFileUri());
        TorvenorPreviewVideoBinding torvenorPreviewVideoBinding3 = this.torvenorPreviewVideoBinding;
        if (torvenorPreviewVideoBinding3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("torvenorPreviewVideoBinding");
            torvenorPreviewVideoBinding3 = null;
        }
        final TorvenorVideoPreviewFragment torvenorVideoPreviewFragment = this;
        torvenorPreviewVideoBinding3.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public final void onCompletion(MediaPlayer mediaPlayer) {
                // Completion only swaps the button back to the play icon; it does not stop the
                // progress task or clear the handler.
                TorvenorVideoPreviewFragment.onVideoCompleted(torvenorVideoPreviewFragment, mediaPlayer);
            }
        });
        TorvenorPreviewVideoBinding torvenorPreviewVideoBinding4 = this.torvenorPreviewVideoBinding;
        if (torvenorPreviewVideoBinding4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("torvenorPreviewVideoBinding");
        } else {
            binding = torvenorPreviewVideoBinding4;
        }
        binding.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public final void onPrepared(MediaPlayer mediaPlayer) {
                // Preparing does not start playback; the video plays only after togglePlayback
                // calls start when the user presses play.
                TorvenorVideoPreviewFragment.onVideoPrepared(torvenorVideoPreviewFragment, mediaPlayer);
            }
        });
    }

    /**
     * Handles video completion by updating the play button state.
     */
    private static final void onVideoCompleted(TorvenorVideoPreviewFragment torvenorVideoPreviewFragment, MediaPlayer mediaPlayer) {
        Intrinsics.checkNotNullParameter(torvenorVideoPreviewFragment, "this$0");
        TorvenorPreviewVideoBinding torvenorPreviewVideoBinding2 = torvenorVideoPreviewFragment.torvenorPreviewVideoBinding;
        if (torvenorPreviewVideoBinding2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("torvenorPreviewVideoBinding");
            torvenorPreviewVideoBinding2 = null;
        }
        // This is the icon togglePlayback shows after pausing, and since the view is no longer
        // playing, the next tap takes the start branch.
        torvenorPreviewVideoBinding2.playPauseButton.setImageResource(Drawables.playIcon);
    }

    /**
     * Handles video preparation completion by initializing playback controls.
     */
    private static final void onVideoPrepared(TorvenorVideoPreviewFragment torvenorVideoPreviewFragment, MediaPlayer mediaPlayer) {
        Intrinsics.checkNotNullParameter(torvenorVideoPreviewFragment, "this$0");
        // Every prepared callback reruns initPlayback, which builds a new handler, runnable and
        // seek listener each time.
        torvenorVideoPreviewFragment.initPlayback();
    }

    /**
     * Sets up all UI views and their interaction listeners for the video preview screen.
     */
    private final void setupViews() {
        TorvenorPreviewVideoBinding binding = null;
        TorvenorPreviewVideoBinding torvenorPreviewVideoBinding2 = this.torvenorPreviewVideoBinding;
        if (torvenorPreviewVideoBinding2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("torvenorPreviewVideoBinding");
            torvenorPreviewVideoBinding2 = null;
        }
        // Default state before the config check: the OTP row hidden and the playback controls
        // shown.
        torvenorPreviewVideoBinding2.otpLayout.setVisibility(View.GONE);
        TorvenorPreviewVideoBinding torvenorPreviewVideoBinding3 = this.torvenorPreviewVideoBinding;
        if (torvenorPreviewVideoBinding3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("torvenorPreviewVideoBinding");
            torvenorPreviewVideoBinding3 = null;
        }
        torvenorPreviewVideoBinding3.controlsLayout.setVisibility(View.VISIBLE);
        MlCameraWorkFlowViewModel viewModel2 = this.mlCameraWorkFlowViewModel;
        if (viewModel2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mlCameraWorkFlowViewModel");
            viewModel2 = null;
        }
        CameraConfig cameraConfig = viewModel2.getCameraConfig();
        // The OTP row appears only when the config exists, its OTP is non-empty and its mode is
        // not "otp_none"; a null mode does not equal "otp_none", so it also shows the row.
        if (cameraConfig != null) {
            CharSequence configOtp = cameraConfig.getOtp();
            if (configOtp != null && configOtp.length() > 0) {
                MlCameraWorkFlowViewModel viewModel4 = this.mlCameraWorkFlowViewModel;
                if (viewModel4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mlCameraWorkFlowViewModel");
                    viewModel4 = null;
                }
                CameraConfig modeConfig = viewModel4.getCameraConfig();
                if (!Intrinsics.areEqual(modeConfig == null ? null : modeConfig.getOtpMode(), "otp_none")) {
                    TorvenorPreviewVideoBinding torvenorPreviewVideoBinding4 = this.torvenorPreviewVideoBinding;
                    if (torvenorPreviewVideoBinding4 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("torvenorPreviewVideoBinding");
                        torvenorPreviewVideoBinding4 = null;
                    }
                    torvenorPreviewVideoBinding4.otpLayout.setVisibility(View.VISIBLE);
                    TorvenorPreviewVideoBinding torvenorPreviewVideoBinding5 = this.torvenorPreviewVideoBinding;
                    if (torvenorPreviewVideoBinding5 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("torvenorPreviewVideoBinding");
                        torvenorPreviewVideoBinding5 = null;
                    }
                    TextView textView = torvenorPreviewVideoBinding5.otpText;
                    // Example: an OTP of "4821" is shown as "OTP 4821".
                    StringBuilder otpLabel = new StringBuilder();
                    otpLabel.append("OTP ");
                    MlCameraWorkFlowViewModel viewModel5 = this.mlCameraWorkFlowViewModel;
                    if (viewModel5 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mlCameraWorkFlowViewModel");
                        viewModel5 = null;
                    }
                    CameraConfig otpConfig = viewModel5.getCameraConfig();
                    String otp;
                    // A null config or a null OTP read at this point falls back to the empty
                    // string, giving the label "OTP ".
                    if (otpConfig == null || (otp = otpConfig.getOtp()) == null) {
                        otp = "";
                    }
                    otpLabel.append(otp);
                    textView.setText(otpLabel.toString());
                }
            }
        }
        // Loads the video source and registers the completion and prepared callbacks before the
        // button listeners are attached.
        setupVideoView();
        TorvenorPreviewVideoBinding torvenorPreviewVideoBinding6 = this.torvenorPreviewVideoBinding;
        if (torvenorPreviewVideoBinding6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("torvenorPreviewVideoBinding");
            torvenorPreviewVideoBinding6 = null;
        }
        final TorvenorVideoPreviewFragment torvenorVideoPreviewFragment = this;
        torvenorPreviewVideoBinding6.retakeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                TorvenorVideoPreviewFragment.onRetakeClick(torvenorVideoPreviewFragment, view);
            }
        });
        TorvenorPreviewVideoBinding torvenorPreviewVideoBinding7 = this.torvenorPreviewVideoBinding;
        if (torvenorPreviewVideoBinding7 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("torvenorPreviewVideoBinding");
            torvenorPreviewVideoBinding7 = null;
        }
        torvenorPreviewVideoBinding7.playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                TorvenorVideoPreviewFragment.onPlayPauseClick(torvenorVideoPreviewFragment, view);
            }
        });
        TorvenorPreviewVideoBinding torvenorPreviewVideoBinding8 = this.torvenorPreviewVideoBinding;
        if (torvenorPreviewVideoBinding8 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("torvenorPreviewVideoBinding");
        } else {
            binding = torvenorPreviewVideoBinding8;
        }
        binding.doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                TorvenorVideoPreviewFragment.onDoneClick(torvenorVideoPreviewFragment, view);
            }
        });
    }

    /**
     * Handles retake button click by stopping playback and returning to video recording.
     */
    private static final void onRetakeClick(final TorvenorVideoPreviewFragment torvenorVideoPreviewFragment, View view) {
        Intrinsics.checkNotNullParameter(torvenorVideoPreviewFragment, "this$0");
        // Stopping the progress task first keeps it from firing again after this fragment has been
        // replaced.
        torvenorVideoPreviewFragment.stopProgressUpdates();
        // Same transaction the back-press callback performs, so retake and back both lead to a new
        // TorvenorVideoFragment.
        torvenorVideoPreviewFragment.requireActivity().getSupportFragmentManager().beginTransaction().replace(ViewIds.fragmentContainer, new TorvenorVideoFragment()).commit();
    }

    /**
     * Handles play/pause button click to toggle video playback state.
     */
    private static final void onPlayPauseClick(final TorvenorVideoPreviewFragment torvenorVideoPreviewFragment, View view) {
        Intrinsics.checkNotNullParameter(torvenorVideoPreviewFragment, "this$0");
        // Play and pause share one button; the current playing state decides which action this tap
        // performs.
        torvenorVideoPreviewFragment.togglePlayback();
    }

    /**
     * Handles done button click by stopping playback and completing the workflow.
     */
    private static final void onDoneClick(TorvenorVideoPreviewFragment torvenorVideoPreviewFragment, View view) {
        Intrinsics.checkNotNullParameter(torvenorVideoPreviewFragment, "this$0");
        // Progress updates stop even when finishWithResult then finds no URI and leaves the screen
        // open.
        torvenorVideoPreviewFragment.stopProgressUpdates();
        torvenorVideoPreviewFragment.finishWithResult();
    }

    /**
     * Initializes video playback controls, seek bar, and progress tracking.
     */
    private final void initPlayback() {
        TorvenorPreviewVideoBinding torvenorPreviewVideoBinding2 = this.torvenorPreviewVideoBinding;
        if (torvenorPreviewVideoBinding2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("torvenorPreviewVideoBinding");
            torvenorPreviewVideoBinding2 = null;
        }
        // The position read at preparation time seeds the elapsed-time label shown before any tick
        // has run.
        this.currentPosition = torvenorPreviewVideoBinding2.videoView.getCurrentPosition();
        TorvenorPreviewVideoBinding torvenorPreviewVideoBinding3 = this.torvenorPreviewVideoBinding;
        if (torvenorPreviewVideoBinding3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("torvenorPreviewVideoBinding");
            torvenorPreviewVideoBinding3 = null;
        }
        // getDuration gives milliseconds; the int is kept for the seek bar maximum and the double
        // copy for the field and the label.
        int durationMillis = torvenorPreviewVideoBinding3.videoView.getDuration();
        this.duration = (double) durationMillis;
        TorvenorPreviewVideoBinding torvenorPreviewVideoBinding4 = this.torvenorPreviewVideoBinding;
        if (torvenorPreviewVideoBinding4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("torvenorPreviewVideoBinding");
            torvenorPreviewVideoBinding4 = null;
        }
        TextView textView = torvenorPreviewVideoBinding4.durationText;
        // formatMillis takes whole milliseconds, so the double values are truncated to long before
        // formatting.
        TimeFormatter.Companion companion = TimeFormatter.Companion;
        textView.setText(companion.formatMillis((long) this.duration));
        TorvenorPreviewVideoBinding torvenorPreviewVideoBinding5 = this.torvenorPreviewVideoBinding;
        if (torvenorPreviewVideoBinding5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("torvenorPreviewVideoBinding");
            torvenorPreviewVideoBinding5 = null;
        }
        torvenorPreviewVideoBinding5.currentTimeText.setText(companion.formatMillis((long) this.currentPosition));
        TorvenorPreviewVideoBinding torvenorPreviewVideoBinding6 = this.torvenorPreviewVideoBinding;
        if (torvenorPreviewVideoBinding6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("torvenorPreviewVideoBinding");
            torvenorPreviewVideoBinding6 = null;
        }
        // With the maximum equal to the duration, seek bar progress is measured in milliseconds:
        // for a 12500 ms video, progress 3000 marks the point 3 s in.
        torvenorPreviewVideoBinding6.seekBar.setMax(durationMillis);
        // Callbacks on a main-looper handler run on the UI thread, so the progress task may update
        // views directly.
        setHandler(new Handler(Looper.getMainLooper()));
        // Updates the seek bar and elapsed time every second while the fragment is shown.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    TorvenorVideoPreviewFragment torvenorVideoPreviewFragment = TorvenorVideoPreviewFragment.this;
                    TorvenorPreviewVideoBinding torvenorPreviewVideoBinding7 = TorvenorVideoPreviewFragment.getBinding(torvenorVideoPreviewFragment);
                    TorvenorPreviewVideoBinding torvenorPreviewVideoBinding8 = null;
                    if (torvenorPreviewVideoBinding7 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("torvenorPreviewVideoBinding");
                        torvenorPreviewVideoBinding7 = null;
                    }
                    // Each tick copies the VideoView position into the field, then shows that same
                    // value on the seek bar and in the elapsed-time label.
                    torvenorVideoPreviewFragment.setCurrentPosition((double) torvenorPreviewVideoBinding7.videoView.getCurrentPosition());
                    TorvenorVideoPreviewFragment torvenorVideoPreviewFragment2 = TorvenorVideoPreviewFragment.this;
                    TorvenorPreviewVideoBinding torvenorPreviewVideoBinding9 = TorvenorVideoPreviewFragment.getBinding(torvenorVideoPreviewFragment2);
                    if (torvenorPreviewVideoBinding9 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("torvenorPreviewVideoBinding");
                        torvenorPreviewVideoBinding9 = null;
                    }
                    torvenorPreviewVideoBinding9.seekBar.setProgress((int) torvenorVideoPreviewFragment2.getCurrentPosition());
                    TorvenorVideoPreviewFragment torvenorVideoPreviewFragment3 = TorvenorVideoPreviewFragment.this;
                    TorvenorPreviewVideoBinding torvenorPreviewVideoBinding10 = TorvenorVideoPreviewFragment.getBinding(torvenorVideoPreviewFragment3);
                    if (torvenorPreviewVideoBinding10 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("torvenorPreviewVideoBinding");
                    } else {
                        torvenorPreviewVideoBinding8 = torvenorPreviewVideoBinding10;
                    }
                    torvenorPreviewVideoBinding8.currentTimeText.setText(TimeFormatter.Companion.formatMillis((long) torvenorVideoPreviewFragment3.getCurrentPosition()));
                    // The repost sits inside the try, so an IllegalStateException thrown earlier
                    // in the tick skips it, and the updates stop after the stack trace is printed.
                    TorvenorVideoPreviewFragment.this.getHandler().postDelayed(this, 1000);
                } catch (IllegalStateException illegalStateException) {
                    illegalStateException.printStackTrace();
                }
            }
        };
        this.runnable = runnable;
        Handler handler = getHandler();
        if (runnable == null) {
            Intrinsics.throwUninitializedPropertyAccessException("runnable");
            runnable = null;
        }
        // The first tick runs one second after preparation, and each tick schedules the next one a
        // second later.
        handler.postDelayed(runnable, 1000);
        TorvenorPreviewVideoBinding torvenorPreviewVideoBinding8 = null;
        TorvenorPreviewVideoBinding torvenorPreviewVideoBinding7 = this.torvenorPreviewVideoBinding;
        if (torvenorPreviewVideoBinding7 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("torvenorPreviewVideoBinding");
        } else {
            torvenorPreviewVideoBinding8 = torvenorPreviewVideoBinding7;
        }
        torvenorPreviewVideoBinding8.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Progress changes during a drag do nothing here; the video seeks only when the finger
            // lifts.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Intrinsics.checkNotNullParameter(seekBar, "seekBar");
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                Intrinsics.checkNotNullParameter(seekBar, "seekBar");
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                Intrinsics.checkNotNullParameter(seekBar, "seekBar");
                TorvenorVideoPreviewFragment fragment = TorvenorVideoPreviewFragment.this;
                // The released progress becomes the new position in milliseconds and the video
                // seeks there; releasing at 4000 seeks to 4 s.
                fragment.setCurrentPosition(seekBar.getProgress());
                TorvenorPreviewVideoBinding torvenorPreviewVideoBinding = TorvenorVideoPreviewFragment.getBinding(TorvenorVideoPreviewFragment.this);
                if (torvenorPreviewVideoBinding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("torvenorPreviewVideoBinding");
                    torvenorPreviewVideoBinding = null;
                }
                torvenorPreviewVideoBinding.videoView.seekTo((int) TorvenorVideoPreviewFragment.this.getCurrentPosition());
            }
        });
    }

    /**
     * Toggles video playback between play and pause states.
     */
    private final void togglePlayback() {
        TorvenorPreviewVideoBinding torvenorPreviewVideoBinding2 = null;
        TorvenorPreviewVideoBinding torvenorPreviewVideoBinding3;
        if (torvenorPreviewVideoBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("torvenorPreviewVideoBinding");
            torvenorPreviewVideoBinding3 = null;
        } else {
            torvenorPreviewVideoBinding3 = torvenorPreviewVideoBinding;
        }
        // Playing means pause and show the play icon, then return; otherwise the code below starts
        // playback and shows the pause icon.
        if (torvenorPreviewVideoBinding3.videoView.isPlaying()) {
            TorvenorPreviewVideoBinding torvenorPreviewVideoBinding4 = this.torvenorPreviewVideoBinding;
            if (torvenorPreviewVideoBinding4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("torvenorPreviewVideoBinding");
                torvenorPreviewVideoBinding4 = null;
            }
            torvenorPreviewVideoBinding4.videoView.pause();
            TorvenorPreviewVideoBinding torvenorPreviewVideoBinding5 = this.torvenorPreviewVideoBinding;
            if (torvenorPreviewVideoBinding5 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("torvenorPreviewVideoBinding");
            } else {
                torvenorPreviewVideoBinding2 = torvenorPreviewVideoBinding5;
            }
            torvenorPreviewVideoBinding2.playPauseButton.setImageResource(Drawables.playIcon);
            return;
        }
        TorvenorPreviewVideoBinding torvenorPreviewVideoBinding6 = this.torvenorPreviewVideoBinding;
        if (torvenorPreviewVideoBinding6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("torvenorPreviewVideoBinding");
            torvenorPreviewVideoBinding6 = null;
        }
        torvenorPreviewVideoBinding6.videoView.start();
        TorvenorPreviewVideoBinding torvenorPreviewVideoBinding7 = this.torvenorPreviewVideoBinding;
        if (torvenorPreviewVideoBinding7 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("torvenorPreviewVideoBinding");
        } else {
            torvenorPreviewVideoBinding2 = torvenorPreviewVideoBinding7;
        }
        torvenorPreviewVideoBinding2.playPauseButton.setImageResource(Drawables.pauseIcon);
    }

    /**
     * Removes all pending progress update callbacks.
     */
    private final void stopProgressUpdates() {
        // A null token removes every callback and message on this handler, the progress runnable
        // included; before the video is prepared there is no handler and nothing to remove.
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Gets the current playback position in milliseconds.
     */
    public final double getCurrentPosition() {
        // Milliseconds, written by the progress task and by seek bar releases.
        return this.currentPosition;
    }

    /**
     * Gets the handler used for progress updates.
     */
    public final Handler getHandler() {
        // Throws UninitializedPropertyAccessException when initPlayback has not run yet, that is,
        // before the video has been prepared.
        Handler handler = this.handler;
        if (handler != null) {
            return handler;
        }
        Intrinsics.throwUninitializedPropertyAccessException("handler");
        return null;
    }

    /**
     * Sets the current playback position.
     */
    public final void setCurrentPosition(double currentPosition) {
        this.currentPosition = currentPosition;
    }

    /**
     * Sets the handler for progress updates.
     */
    public final void setHandler(Handler handler) {
        // A null handler is rejected with an exception before anything is stored.
        Intrinsics.checkNotNullParameter(handler, "<set-?>");
        this.handler = handler;
    }

    /**
     * Creates the view hierarchy for this fragment with video preview UI and controls.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Intrinsics.checkNotNullParameter(layoutInflater, "inflater");
        FragmentActivity requireActivity = requireActivity();
        Intrinsics.checkNotNullExpressionValue(requireActivity, "requireActivity(...)");
        // Scoped to the activity, so this fragment sees the media URI and camera config that the
        // workflow stored there.
        this.mlCameraWorkFlowViewModel = new ViewModelProvider(requireActivity).get(MlCameraWorkFlowViewModel.class);
        // The cast requires an AppCompatActivity host, and checkNotNull throws if the fragment has
        // no activity.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        Intrinsics.checkNotNull(activity);
        this.hostActivity = activity;
        TorvenorPreviewVideoBinding binding = TorvenorPreviewVideoBinding.inflate(layoutInflater, viewGroup, false);
        Intrinsics.checkNotNullExpressionValue(binding, "inflate(...)");
        // Binding and view model must both be assigned before setupViews, which reads them through
        // throwing checks.
        this.torvenorPreviewVideoBinding = binding;
        setupViews();
        // Passing true creates the callback enabled, so back presses reach it instead of the
        // activity's default handling.
        this.backPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The callback stays enabled, so each back press on this screen leads to a new
                // TorvenorVideoFragment.
                setEnabled(true);
                TorvenorVideoPreviewFragment.this.stopProgressUpdates();
                TorvenorVideoPreviewFragment.this.requireActivity().getSupportFragmentManager().beginTransaction().replace(ViewIds.fragmentContainer, new TorvenorVideoFragment()).commit();
            }
        };
        // The dispatcher belongs to the host activity, where this callback takes part in the
        // activity's own back handling.
        OnBackPressedDispatcher onBackPressedDispatcher = requireActivity().getOnBackPressedDispatcher();
        FragmentActivity requireActivity2 = requireActivity();
        Intrinsics.checkNotNullExpressionValue(requireActivity2, "requireActivity(...)");
        OnBackPressedCallback callback = this.backPressedCallback;
        if (callback == null) {
            Intrinsics.throwUninitializedPropertyAccessException("backPressedCallback");
            callback = null;
        }
        // Tied to this fragment's lifecycle, so the callback is removed once the fragment is
        // replaced.
        onBackPressedDispatcher.addCallback(this, callback);
        TorvenorPreviewVideoBinding torvenorPreviewVideoBinding2 = this.torvenorPreviewVideoBinding;
        if (torvenorPreviewVideoBinding2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("torvenorPreviewVideoBinding");
            torvenorPreviewVideoBinding2 = null;
        }
        // The root was inflated with attachToRoot false, so it is returned for the fragment
        // manager to attach to the container.
        RelativeLayout root = torvenorPreviewVideoBinding2.getRoot();
        Intrinsics.checkNotNullExpressionValue(root, "getRoot(...)");
        return root;
    }
}
