package repository

import com.google.gson.Gson
import com.torvenor.digioupi.data.model.TorvenorAPiError
import com.torvenor.digioupi.data.remote.ApiResponse
import com.torvenor.digioupi.data.remote.ApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import retrofit2.Call
import java.io.IOException

/**
 * Runs the SDK's calls off the main thread. A reply is a success with its body, an HTTP error
 * with its code and the server's message, and no reply at all an error with code 0.
 */
class ApiRepository(private val apiService: ApiService) {

    fun getStatus(id: String): Flow<ApiResponse> = fetch { apiService.getUPIList(id) }

    fun getReversePennyDrop(id: String): Flow<ApiResponse> = fetch { apiService.getReversePennyDropUPIList(id) }

    fun checkPaymentStatus(transactionRef: String): Flow<ApiResponse> = fetch { apiService.checkPaymentStatus(transactionRef) }

    private fun fetch(call: () -> Call<*>): Flow<ApiResponse> = flow {
        val response = try {
            val reply = call().execute()
            if (reply.isSuccessful) {
                ApiResponse.success(reply.body(), reply.code())
            } else {
                val error = try {
                    Gson().fromJson(reply.errorBody()?.string(), TorvenorAPiError::class.java)
                } catch (e: Exception) {
                    null
                }
                ApiResponse.error(error?.message ?: reply.message(), reply.code())
            }
        } catch (e: IOException) {
            ApiResponse.error(e.message, 0)
        }
        emit(response)
    }.flowOn(Dispatchers.IO)
}
