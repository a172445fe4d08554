package viewmodel

import androidx.lifecycle.ViewModel
import model.SigningData

/** EsignBiometricActivity's state: the signing request and whether the Face RD app is being installed. */
class ActivityViewModel : ViewModel() {
    private var signingData: SigningData? = null
    private var faceRdInstalling = false

    fun setSigningData(data: SigningData) { signingData = data }

    fun getSigningData(): SigningData? = signingData

    fun setFaceRdInstalling(installing: Boolean) { faceRdInstalling = installing }

    /** Where the flow stood when it ended: waiting for the Face RD install, or at the eSign screen. */
    fun getEsignState(): String = if (faceRdInstalling) "FACE_RD_INSTALL" else "ESIGN"
}
