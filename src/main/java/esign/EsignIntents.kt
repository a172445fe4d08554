package esign

/** The intent actions that the biometric signing flow starts. */
object EsignIntents {
    /** The action of the NSDL eSign screen. */
    @JvmStatic
    fun nsdlAction(): String = "com.nsdl.egov.esignaar.ESIGN"
}
