package `in`.torvenor.sdk.gateway.model

import androidx.annotation.Keep
import `in`.torvenor.sdk.gateway.enums.TorvenorErrorCode

/**
 * A session call made out of order or with bad input.
 */
@Keep
class TorvenorException(val errorCode: TorvenorErrorCode, message: String = errorCode.message) : Exception(message)
