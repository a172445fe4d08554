/*
 * Runs UpiViewModel against a local UpiApiServer under Robolectric and checks that each
 * pollPaymentStatus call waits before it hits the mandate endpoint, and that the second wait is
 * twice the first. The test advances the main looper's clock by hand, so each wait is pinned to
 * the millisecond.
 */
package app.upi

import android.content.Intent
import android.os.Looper
import api.ApiClient
import api.ApiStatus
import app.upi.viewmodel.UpiViewModel
import com.torvenor.digioupi.data.model.UpiDataResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import repository.ApiRepository
import sdk.SdkConfig
import upi.createBearerToken
import upiserver.UpiApiServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UpiViewModelTest {
    private val server = UpiApiServer(0)
    private val path = "v3/client/public/mandate/upi/N1"

    @After
    fun stop() = server.close()

    private fun waitForReply(viewModel: UpiViewModel) {
        // Allows up to 250 rounds of 20 ms, about 5 s, for the reply to arrive from the server
        // thread. It returns as soon as the status leaves LOADING, and returns silently when time
        // runs out, leaving the hit-count assertion to report the failure.
        repeat(250) {
            if (viewModel.status.value?.status != ApiStatus.LOADING) return
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun pollsWithADoublingWait() {
        SdkConfig.setBaseUrl(server.baseUrl())
        SdkConfig.setCredentials(createBearerToken("id", "secret"))
        server.putMandate("N1", UpiDataResponse(id = "N1", status = "partial"))
        val viewModel = UpiViewModel(ApiRepository(ApiClient.instance()))
        viewModel.parseIntent(Intent().putExtra("nach_id", "N1"))
        val looper = shadowOf(Looper.getMainLooper())

        // Traced: after the first call there are 0 hits at 1999 ms and 1 at 2000 ms; after the
        // second there is still 1 hit at 3999 ms and 2 at 4000 ms.
        for ((poll, wait) in listOf(2000L, 4000L).withIndex()) {
            viewModel.pollPaymentStatus()
            looper.idleFor(Duration.ofMillis(wait - 1))
            assertEquals(poll, server.hits(path))
            looper.idleFor(Duration.ofMillis(1))
            waitForReply(viewModel)
            assertEquals(poll + 1, server.hits(path))
            assertEquals("partial", (viewModel.status.value!!.data as UpiDataResponse).status)
        }
        assertEquals(2, viewModel.attemptCount)
    }
}
