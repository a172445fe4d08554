/*
 * Checks Torvenor's builder and launch. start is expected to open TorvenorPaymentActivity with the
 * id, a navigation graph for the chosen service and a bearer token made from the client keys.
 * Creating that activity sets SdkConfig's base URL from the environment. One test pins the order
 * of build's checks. Another raises an uncaught exception after the activity has been stopped and
 * resumed, expecting a FAILURE result and the throwable passed on to the handler set beforehand.
 */
package com.torvenor.digioupi

import androidx.activity.ComponentActivity
import com.torvenor.digioupi.ui.TorvenorPaymentActivity
import sdk.R
import sdk.SdkConfig
import nav.NavGraph
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import upi.createBearerToken

@RunWith(RobolectricTestRunner::class)
class TorvenorTest {
    @Test
    fun readmeExampleOpensThePaymentActivityWithTheGraphAndToken() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

        Torvenor.Builder()
            .setId("NACH1")
            .setLogo("LOGO")
            .clientKeys("CLIENT_ID", "CLIENT_SECRET")
            .environment(TorvenorEnvironment.SANDBOX)
            .serviceType(TorvenorService.REVERSE_PENNY_DROP)
            .build()
            .start(activity)

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(TorvenorPaymentActivity::class.java.name, intent.component!!.className)
        assertEquals("NACH1", intent.getStringExtra("nach_id"))
        assertEquals(NavGraph.reversePennyDrop, intent.getIntExtra("navigation", 0))
        assertEquals(createBearerToken("CLIENT_ID", "CLIENT_SECRET"), intent.getStringExtra("clientKeys"))
        // Create alone is enough to read the base URL; SdkConfig holds it globally, so the
        // PRODUCTION launch below must overwrite the sandbox value.
        Robolectric.buildActivity(TorvenorPaymentActivity::class.java, intent).create()
        assertEquals(activity.getString(R.string.upi_base_url_sandbox), SdkConfig.getBaseUrl())

        Torvenor.Builder().setId("NACH2").clientKeys("CLIENT_ID", "CLIENT_SECRET")
            .environment(TorvenorEnvironment.PRODUCTION).build().start(activity)
        Robolectric.buildActivity(TorvenorPaymentActivity::class.java, shadowOf(activity).nextStartedActivity).create()
        assertEquals(activity.getString(R.string.upi_base_url_production), SdkConfig.getBaseUrl())
    }

    @Test
    fun validateRefusesIdThenSecretThenClientIdThenEnvironment() {
        fun message(builder: Torvenor.Builder) =
            assertThrows(IllegalStateException::class.java) { builder.build() }.message
        // Empty strings count as missing, and the secret is checked before the client id, so
        // clientKeys("", "") fails on the secret; the missing environment only shows once both
        // keys are set.
        assertEquals("Must call setId() before build", message(Torvenor.Builder().clientKeys("", "")))
        assertEquals("clientSecret must be valid", message(Torvenor.Builder().setId("N").clientKeys("", "")))
        assertEquals("clientId must be valid", message(Torvenor.Builder().setId("N").clientKeys("", "s")))
        assertEquals("Must call environment() before build", message(Torvenor.Builder().setId("N").clientKeys("c", "s")))
    }

    @Test
    fun aCrashAfterTheUpiAppEndsWithFailureAndReachesTheEarlierHandler() {
        // The process-wide default handler is swapped for a recorder and restored in finally, so
        // later tests keep the original.
        val earlier = Thread.getDefaultUncaughtExceptionHandler()
        val seen = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> seen.add(e) }
        try {
            val caller = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            Torvenor.Builder().setId("NACH1").clientKeys("CLIENT_ID", "CLIENT_SECRET")
                .environment(TorvenorEnvironment.SANDBOX).serviceType(TorvenorService.MANDATE).build().start(caller)
            // Stopped while the UPI app is in front, then back.
            val activity = Robolectric.buildActivity(TorvenorPaymentActivity::class.java, shadowOf(caller).nextStartedActivity)
                .setup().pause().stop().restart().resume().get()
            val crash = IllegalStateException("crash")
            // The handler read back here is whatever the activity left in place, not the recorder;
            // it must set FAILURE and then forward the same throwable, so seen holds exactly that
            // crash.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
            assertEquals("FAILURE", shadowOf(activity).resultIntent.getBundleExtra("upiResponse")!!.getString("upiResponseCode"))
            assertEquals(listOf(crash), seen)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(earlier)
        }
    }
}
