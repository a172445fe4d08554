package `in`.torvenor.sdk.gateway

import android.util.Base64
import androidx.annotation.Keep

@Keep
const val TORVENOR_RESULT = "torvenor_result"

/**
 * Decoded once when the file is first loaded; flag 0 is Base64.DEFAULT, and the bytes are read as
 * UTF-8.
 */
private val decodedFirst =
    String(Base64.decode("MTo1MTM5OTczNDI0ODc6YW5kcm9pZDphMjBhMjk3YTk3MDFmYzlhMDMxOTUy", 0), Charsets.UTF_8)
private val decodedSecond =
    String(Base64.decode("QUl6YVN5REh1Q1lHTkp2bzRBOE1CUVI3aW9SY1c4ekwyUTJxcHl3", 0), Charsets.UTF_8)
internal fun getDecodedSecond() = decodedSecond
internal fun getDecodedFirst() = decodedFirst
