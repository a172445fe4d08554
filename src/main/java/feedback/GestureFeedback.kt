package feedback

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator

/** A short vibration when a liveness gesture is seen. */
object GestureFeedback {
    @JvmStatic
    fun notifyGestureDetected(context: Context) {
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
        vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
    }
}
