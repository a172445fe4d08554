/*
 * Each read of service, and each call to apiService or instance, builds a fresh OkHttp client and
 * Retrofit, so SdkConfig's current base URL and credentials are read at that moment.
 */
package api

import com.torvenor.digioupi.data.remote.ApiService
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import sdk.SdkConfig

/** The Retrofit [ApiService] over [SdkConfig]'s base URL, sending its bearer token. */
object ApiClient {
    val service: ApiService get() = instance()

    fun apiService(): ApiService = instance()

    fun instance(): ApiService {
        // The interceptor sets the Authorization header on every request, replacing any value the
        // request already had.
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().header("Authorization", SdkConfig.getCredentials()).build())
        }.build()
        return Retrofit.Builder().baseUrl(SdkConfig.getBaseUrl()).client(client)
            .addConverterFactory(GsonConverterFactory.create()).build().create(ApiService::class.java)
    }
}
