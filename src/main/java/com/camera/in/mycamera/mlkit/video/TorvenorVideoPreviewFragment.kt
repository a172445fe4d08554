/*
 * Shows a recorded video for review before it is retaken or submitted, using the Uri and optional
 * OTP text from the fragment's arguments. onCreateView reads the arguments, then binds the views,
 * which loads the video into the VideoView. When the player is prepared, a main-thread Handler
 * ticks once a second to move the seek bar and time label. Both buttons stop that ticker and post
 * a "video_preview" fragment result before calling d_2.a(this).T().
 */
package com.camera.`in`.mycamera.mlkit.video

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResult
import c4.f_2
import e4.d_2
import gp.DrawableIds
import gp.KycLayoutIds
import gp.ViewIds
import sp.TimeFormatter
import w6.VideoPreviewArgs

class TorvenorVideoPreviewFragment : Fragment() {

    private lateinit var imagePreview: ImageView
    private lateinit var imagePlay: ImageView
    private lateinit var retakeVideo: TextView
    private lateinit var submitVideo: TextView
    private lateinit var videoView: VideoView
    private lateinit var totalTimeText: TextView
    private lateinit var currentTimeText: TextView
    private lateinit var prevOtpText: TextView
    private lateinit var prevOtpLayout: LinearLayout
    private lateinit var playerSeekBar: SeekBar

    /**
     * Playback position in milliseconds. The ticker and the end of a seek-bar drag both update it.
     */
    var currentPosition: Double = 0.0
    private var duration: Double = 0.0
    /**
     * Assigned only in startProgressTracking, so stopProgressTracking checks isInitialized before
     * using it.
     */
    lateinit var handler: Handler
    lateinit var runnable: Runnable

    // Typed navigation arguments, read from the fragment's arguments bundle
    val viewModel: VideoPreviewArgs by f_2(VideoPreviewArgs::class) {
        arguments ?: throw IllegalStateException("Fragment $this has null arguments")
    }

    private lateinit var filePath: Uri
    private var otp: String? = null
    private var otpMode: String? = null

    /**
     * Must run before bindViews, which reads otp and otpMode and calls initVideoView, which needs
     * filePath.
     */
    private fun readArguments() {
        filePath = viewModel.filePath
        otp = viewModel.otp
        otpMode = viewModel.otpMode
    }

    /**
     * The completion listener resets the icon to play but leaves the ticker running, which then
     * just re-reads the final position.
     */
    fun initVideoView() {
        videoView.setVideoURI(filePath)

        videoView.setOnCompletionListener {
            imagePlay.setImageResource(DrawableIds.ic_play)
        }
        videoView.setOnPreparedListener {
            startProgressTracking()
        }
    }

    /**
     * Runs from the prepared callback, when duration is known. The seek bar shares the player's
     * millisecond scale, so a 12500 ms clip gives max 12500 and progress equals position.
     */
    fun startProgressTracking() {

        currentPosition = videoView.currentPosition.toDouble()
        duration = videoView.duration.toDouble()

        totalTimeText.text = TimeFormatter.formatTime(duration.toLong())
        currentTimeText.text = TimeFormatter.formatTime(currentPosition.toLong())

        playerSeekBar.max = duration.toInt()

        // A new Handler is made on each prepare, so the field points to the latest one.
        handler = Handler(Looper.getMainLooper())
        runnable = object : Runnable {
            override fun run() {
                // If a read throws, the exception is printed and nothing is re-posted, so ticking
                // stops for good.
                try {
                    // Update seek bar progress and current time
                    currentPosition = videoView.currentPosition.toDouble()
                    playerSeekBar.progress = currentPosition.toInt()
                    currentTimeText.text = TimeFormatter.formatTime(currentPosition.toLong())

                    // Run again after 1 second
                    handler.postDelayed(this, 1000)
                } catch (exception: IllegalStateException) {
                    exception.printStackTrace()
                }
            }
        }

        handler.postDelayed(runnable, 1000)

        playerSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            // The seek happens only when the thumb is released, not on every progress change
            // during a drag.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                currentPosition = seekBar.progress.toDouble()
                videoView.seekTo(currentPosition.toInt())
            }

        })
    }

    /**
     * The icon shows the action for the next tap: pause while playing, play while paused.
     */
    fun togglePlayback() {
        if (videoView.isPlaying) {
            videoView.pause()
            imagePlay.setImageResource(DrawableIds.ic_play)
        } else {
            videoView.start()
            imagePlay.setImageResource(DrawableIds.ic_pause)
        }
    }

    /**
     * The null token removes every pending message on this handler. Playback itself is not paused
     * here.
     */
    fun stopProgressTracking() {
        if (::handler.isInitialized) {
            handler.removeCallbacksAndMessages(null)
        }
    }


    private fun bindViews(view: View) {
        imagePreview = view.findViewById(ViewIds.imagePreview)
        imagePlay = view.findViewById(ViewIds.imagePlay)
        retakeVideo = view.findViewById(ViewIds.retake_video)
        submitVideo = view.findViewById(ViewIds.submit_video)
        videoView = view.findViewById(ViewIds.video_view)
        playerSeekBar = view.findViewById(ViewIds.player_seekbar)
        currentTimeText = view.findViewById(ViewIds.txt_current_time)
        totalTimeText = view.findViewById(ViewIds.txt_total_time)
        val progressLayout: LinearLayout = view.findViewById(ViewIds.layout_progress)
        prevOtpText = view.findViewById(ViewIds.txt_prev_otp_torvenor)
        prevOtpLayout = view.findViewById(ViewIds.torvenor_lnr_prev_otp)

        // Hidden by default. It is shown only if otp is non-null and non-empty and otpMode is not
        // "otp_none". An empty otp, or otpMode "otp_none", keeps it hidden.
        prevOtpLayout.visibility = View.GONE

        imagePreview.visibility = View.VISIBLE

        otp?.let {
            if (it.isNotEmpty() && otpMode != "otp_none") {
                prevOtpLayout.visibility = View.VISIBLE
                prevOtpText.text = "OTP $otp"
            }
        }
        initVideoView()

        // Retake and submit post under the same request key, so the receiver tells them apart by
        // key: "retake" set to true, or "fileUri" holding the Uri.
        retakeVideo.setOnClickListener {
            stopProgressTracking()
            setFragmentResult(
                "video_preview",
                bundleOf(
                    "retake" to true
                )
            )
            d_2.a(this).T()
        }

        imagePlay.setOnClickListener {
            togglePlayback()
        }

        submitVideo.setOnClickListener {
            stopProgressTracking()
            setFragmentResult(
                "video_preview",
                bundleOf(
                    "fileUri" to viewModel.filePath
                )
            )
            d_2.a(this).T()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        (activity as AppCompatActivity?)!!
        // The layout is inflated without attaching, because the fragment manager adds the returned
        // view to the container.
        val view = inflater.inflate(KycLayoutIds.fragment_video_preview, container, false)
        readArguments()
        bindViews(view)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Leaving by back navigation skips retake and submit, so the ticker is stopped here too.
        stopProgressTracking()
    }
}
