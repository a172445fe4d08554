// Stand-in for CameraX's ProcessCameraProvider on the stand-in camera (CameraStandIn): binds and
// unbinds the project's use cases.
package camerastandin

import android.content.Context
import androidx.camera.core.CameraSelector
import com.google.common.util.concurrent.Futures
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {

    /**
     * Returns Unit instead of CameraX's Camera, and ignores the selector.
     */
    fun bindToLifecycle(owner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: Any?) =
        CameraStandIn.bind(owner, useCases)

    fun unbind(vararg useCases: Any?) = CameraStandIn.unbind(useCases)

    fun unbindAll() = CameraStandIn.unbindAll()

    companion object {
        private val provider = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            Futures.immediateFuture(provider)
    }
}
