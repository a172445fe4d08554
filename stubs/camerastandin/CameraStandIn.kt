// Stand-in for the device camera (CameraX is served, but under Robolectric no camera delivers
// frames, pictures or recordings). It holds the use cases that the project binds through
// ProcessCameraProvider and hands them what a run supplies: each frame that the run shows the lens
// goes to the bound analyses, a picture is the last frame shown, and a recording is the clip that
// the run gives the camera.
package camerastandin

import android.graphics.Bitmap
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.io.File

object CameraStandIn {
    private val bound = LinkedHashMap<Any, LifecycleOwner>()

    /** The last frame that the lens saw; a capture takes it. */
    @Volatile
    var lastFrame: Bitmap? = null
        private set

    /** The clip that the camera records; a recording without one ends with an error. */
    @JvmStatic
    var clip: File? = null

    /** The lens sees [frame]: each bound analysis of a started owner analyses it. */
    @JvmStatic
    fun show(frame: Bitmap) {
        lastFrame = frame
        bound.filter { it.value.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) }.keys
            .filterIsInstance<ImageAnalysis>().forEach { it.analyze(frame) }
    }

    internal fun bind(owner: LifecycleOwner, useCases: Array<out Any?>) {
        if (owner !in bound.values) {
            owner.lifecycle.addObserver(LifecycleEventObserver { source, event ->
                if (event == Lifecycle.Event.ON_DESTROY) bound.values.removeAll { it === source }
            })
        }
        useCases.filterNotNull().forEach { bound[it] = owner }
    }

    internal fun unbind(useCases: Array<out Any?>) {
        useCases.forEach { bound.remove(it) }
    }

    internal fun unbindAll() = bound.clear()

    internal fun isBound(useCase: Any) = bound.containsKey(useCase)
}
