package esigncheck

/** Tells whether biometric signing must stay unregistered: so when NSDL's eSign library is not on the class path. */
object EsignBiometricSdkCheck {
    @JvmStatic
    fun isNsdlLibraryMissing(): Boolean = try {
        Class.forName("com.nsdl.egov.esignaar.NsdlEsignActivity")
        false
    } catch (e: ClassNotFoundException) {
        true
    }
}
