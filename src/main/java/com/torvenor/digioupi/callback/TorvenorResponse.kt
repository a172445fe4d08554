/*
 * Pairs an outcome status with an untyped payload. Each companion factory fixes the status to
 * FAILURE, SUCCESS or PARTIAL and passes the payload through unchanged. Both fields are nullable
 * and mutable, so a receiver cannot assume the status stays set.
 */
package com.torvenor.digioupi.callback

import androidx.annotation.Keep

@Keep
class TorvenorResponse(var status: TorvenorTransactionStatus?, var data: Any?) {
    companion object {
        fun failure(data: Any?): TorvenorResponse {
            return TorvenorResponse(
                TorvenorTransactionStatus.FAILURE,
                data
            )
        }

        fun success(data: Any?): TorvenorResponse {
            return TorvenorResponse(
                TorvenorTransactionStatus.SUCCESS,
                data
            )
        }

        fun partial(data: Any?): TorvenorResponse {
            return TorvenorResponse(
                TorvenorTransactionStatus.PARTIAL,
                data
            )
        }
    }
}
