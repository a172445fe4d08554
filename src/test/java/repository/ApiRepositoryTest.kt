/*
 * Tests ApiRepository against a local UpiApiServer, and checks two helpers from upi: the bearer
 * token and the date format. Before each test, SdkConfig gets the server's base URL and a bearer
 * token, and the server is closed after each test. One test stores a mandate, a penny drop and a
 * payment record on the server, then reads each back through the first value of a repository flow.
 * The other checks that error results carry the HTTP code and message: 404 for an unknown id, a
 * forced 503, 403 with empty credentials, and 0 once the server is closed.
 */
package repository

import api.ApiClient
import api.ApiStatus
import com.torvenor.digioupi.data.model.AvailableUpiApp
import com.torvenor.digioupi.data.model.PaymentStatusResponse
import com.torvenor.digioupi.data.model.ReversePennyDropResponse
import com.torvenor.digioupi.data.model.UpiDataResponse
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sdk.SdkConfig
import upi.createBearerToken
import upi.formatDate
import upiserver.UpiApiServer
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ApiRepositoryTest {
    private val server = UpiApiServer(0)
    /**
     * This is a getter, so each use builds a new ApiRepository around ApiClient.instance() instead
     * of reusing one made when the test class was created.
     */
    private val repository get() = ApiRepository(ApiClient.instance())

    @Before
    fun pointAtServer() {
        SdkConfig.setBaseUrl(server.baseUrl())
        SdkConfig.setCredentials(createBearerToken("id", "secret"))
    }

    @After
    fun stop() = server.close()

    @Test
    fun tokenAndDateFormat() {
        // Base64 of "id:secret", URL-safe and unwrapped.
        assertEquals("Bearer aWQ6c2VjcmV0", createBearerToken("id", "secret"))
        // The expected "Jan" is a month name, so the locale is fixed first; otherwise the
        // assertion would depend on the machine running the test.
        Locale.setDefault(Locale.US)
        assertEquals("05 Jan 2025", "2025-01-05 10:30:00".formatDate())
        // A string that does not match the "yyyy-MM-dd HH:mm:ss" shape of the line above comes
        // back unchanged.
        assertEquals("soon", "soon".formatDate())
    }

    @Test
    fun servesTheThreeRecords() = runBlocking {
        server.putMandate("N1", UpiDataResponse(id = "N1", status = "partial", first_collection_date = "2025-01-05 00:00:00",
            available_upi_apps = listOf(AvailableUpiApp(app_name = "Pay", package_name = "com.pay", mandate_available = true))))
        server.putPennyDrop("K1", ReversePennyDropResponse(intent_url = "upi://pay?pa=x", transaction_ref = "R1"))
        server.putPayment("R1", PaymentStatusResponse(id = "R1", state = "success"))

        val mandate = repository.getStatus("N1").first()
        assertEquals(ApiStatus.SUCCESS, mandate.status)
        assertEquals("com.pay", (mandate.data as UpiDataResponse).available_upi_apps!![0].package_name)
        val pennyDrop = repository.getReversePennyDrop("K1").first().data as ReversePennyDropResponse
        assertEquals("R1", pennyDrop.transaction_ref)
        assertEquals("success", (repository.checkPaymentStatus("R1").first().data as PaymentStatusResponse).state)
    }

    @Test
    fun errorsCarryTheirCodeAndMessage() = runBlocking {
        // N9 was never stored, so the server answers 404 and its message passes through unchanged.
        val missing = repository.getStatus("N9").first()
        assertEquals(ApiStatus.ERROR, missing.status)
        assertEquals(404, missing.code)
        assertEquals("No record found for N9", missing.message)
        server.fail("N2", 503)
        assertEquals(503, repository.getStatus("N2").first().code)
        SdkConfig.setCredentials("")
        assertEquals(403, repository.getStatus("N1").first().code)
        // With the server closed there is no HTTP reply at all, and the result's code stays 0.
        server.close()
        assertEquals(0, repository.getStatus("N1").first().code)
    }
}
