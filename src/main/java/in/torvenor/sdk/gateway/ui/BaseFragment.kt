package `in`.torvenor.sdk.gateway.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment

/**
 * A fragment that keeps its root view across view re-creation (back navigation), so a web page
 * is not loaded again; [hasInitializedRootView] tells the subclass that its view is set up.
 */
open class BaseFragment(@LayoutRes layoutId: Int) : Fragment(layoutId) {
    var hasInitializedRootView = false
    private var persistentView: View? = null

    fun getPersistentView(inflater: LayoutInflater, container: ViewGroup?, @LayoutRes layout: Int): View? {
        val view = persistentView
        if (view == null) {
            persistentView = inflater.inflate(layout, container, false)
        } else {
            (view.parent as? ViewGroup)?.removeView(view)
        }
        return persistentView
    }
}
