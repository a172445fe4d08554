package animation

import android.view.View

/** Turns the instruction arrow as the instruction text opens and closes. */
object InstructionAnimator {
    @JvmStatic
    fun show(view: View) {
        view.animate().rotation(180f).setDuration(200).start()
    }

    @JvmStatic
    fun hide(view: View) {
        view.animate().rotation(0f).setDuration(200).start()
    }
}
