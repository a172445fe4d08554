package kycmlcheck

/** Tells whether the ML camera must be skipped: so when face detection is not on the class path. */
object MlCameraUtils {
    @JvmStatic
    fun isFaceDetectionMissing(): Boolean = try {
        Class.forName("com.google.mlkit.vision.face.FaceDetection")
        false
    } catch (e: ClassNotFoundException) {
        true
    }
}
