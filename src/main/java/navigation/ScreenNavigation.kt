/*
 * Wraps the NavController found from a view so screens go back or to a destination id; from throws
 * when no NavController holds that view.
 */
package navigation

import android.view.View
import androidx.navigation.NavController
import androidx.navigation.Navigation

/** Moves the screens' nested navigation host between its destinations. */
class ScreenNavigation private constructor(private val controller: NavController) {
    fun goBack() = controller.popBackStack()
    fun goTo(destinationId: Int) = controller.navigate(destinationId)

    companion object {
        fun from(view: View) = ScreenNavigation(Navigation.findNavController(view))
    }
}
