/*
 * Wraps an API call's outcome as a status plus optional data, message and code; each companion
 * factory fills only the fields its status uses and leaves the rest null.
 */
package com.torvenor.digioupi.data.remote

import androidx.annotation.Keep
import api.ApiStatus

@Keep
class ApiResponse(var status: ApiStatus?, var data: Any?, var message: String?, var code: Int?) {

    override fun toString(): String {
        return "ApiResponse(status=$status, data=$data, message=$message, code=$code)"
    }

    companion object {

        /**
         * success holds data and code, error holds a message and code, and loading holds only a
         * message.
         */
        fun loading(message: String?): ApiResponse {
            return ApiResponse(ApiStatus.LOADING, null, message, null)
        }

        fun success(data: Any?, code: Int?): ApiResponse {
            return ApiResponse(ApiStatus.SUCCESS, data, null, code)
        }

        fun error(message: String?, code: Int?): ApiResponse {
            return ApiResponse(ApiStatus.ERROR, null, message, code)
        }

        /**
         * From here on, every factory sets the status alone.
         */
        fun returned(): ApiResponse {
            return ApiResponse(ApiStatus.RETURNED, null, null, null)
        }

        fun started(): ApiResponse {
            return ApiResponse(ApiStatus.STARTED, null, null, null)
        }

        fun init(): ApiResponse {
            return ApiResponse(ApiStatus.INIT, null, null, null)
        }

        fun partial(): ApiResponse {
            return ApiResponse(ApiStatus.PARTIAL, null, null, null)
        }

        /**
         * Builds the same INIT response as init.
         */
        fun initial(): ApiResponse {
            return ApiResponse(ApiStatus.INIT, null, null, null)
        }

        fun pending(): ApiResponse {
            return ApiResponse(ApiStatus.PENDING, null, null, null)
        }

        /** The chosen app has returned and its transaction is being checked. */
        fun checking(): ApiResponse {
            // Uses RETURNED, as returned does, so the status alone cannot show which factory made
            // it.
            return ApiResponse(ApiStatus.RETURNED, null, null, null)
        }
    }
}
