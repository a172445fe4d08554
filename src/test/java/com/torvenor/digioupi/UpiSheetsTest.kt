/*
 * Runs the UPI payment sheets end to end against UpiApiServer, a local HTTP server, with a bank
 * app installed that answers upi: links. Each test seeds responses by id and starts
 * TorvenorPaymentActivity through the Torvenor builder. It waits for the sheet in the nav host to
 * list apps, taps the bank row and answers the UPI intent with a success string. It then reads the
 * upiResponse bundle the activity finishes with, and server hit counts show how many fetches and
 * status polls ran. Responses arrive on server threads, while the main looper only moves when
 * runUntil idles it.
 */
package com.torvenor.digioupi

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import api.ApiStatus
import app.upi.viewmodel.UpiViewModel
import androidx.recyclerview.widget.RecyclerView
import com.torvenor.digioupi.data.model.AvailableUpiApp
import com.torvenor.digioupi.data.model.PaymentStatusResponse
import com.torvenor.digioupi.data.model.ReversePennyDropResponse
import com.torvenor.digioupi.data.model.UpiDataResponse
import com.torvenor.digioupi.provider.UpiSdkProvider
import com.torvenor.digioupi.ui.TorvenorPaymentActivity
import `in`.torvenor.sdk.gateway.enums.ModuleType
import `in`.torvenor.sdk.gateway.model.TorvenorConfig
import `in`.torvenor.sdk.gateway.providersList.AvailableFeatureRegistrationInterfaces
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sdk.R
import upi.DependencyCheckerKt
import upiserver.UpiApiServer
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class UpiSheetsTest {
    // The port that values/strings_upi.xml gives the SDK's API server.
    private val server = UpiApiServer(8791)
    /**
     * JUnit makes a new instance for each test, so each test has its own caller activity and its
     * own server, closed in stop.
     */
    private val caller = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val bank = "com.upi.bank"

    @Before
    fun installBankApp() {
        // Expected texts such as Jan in the dates assume English formatting.
        Locale.setDefault(Locale.US)
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        // The label and icon let the bank appear as a row named Bank Pay, and the ACTION_VIEW
        // filter with the upi scheme and default category lets upi: intents resolve to it.
        // com.not.installed is never installed, so the tests expect rows for it to be left out.
        pm.installPackage(PackageInfo().apply {
            packageName = bank
            applicationInfo = ApplicationInfo().apply { packageName = bank; nonLocalizedLabel = "Bank Pay" }
        })
        pm.setApplicationIcon(bank, BitmapDrawable(null, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))
        val app = ComponentName(bank, "$bank.Pay")
        pm.addActivityIfNotPresent(app)
        pm.addIntentFilterForActivity(app, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("upi")
        })
    }

    @After
    fun stop() = server.close()

    private fun launch(id: String, service: TorvenorService): TorvenorPaymentActivity {
        Torvenor.Builder().setId(id).setLogo("LOGO").clientKeys("CLIENT_ID", "CLIENT_SECRET")
            .environment(TorvenorEnvironment.SANDBOX).serviceType(service).build().start(caller)
        // The activity is built from the intent start recorded on the caller, as a host app would
        // launch it, and setup runs it through resume.
        return Robolectric.buildActivity(TorvenorPaymentActivity::class.java, shadowOf(caller).nextStartedActivity)
            .setup().get()
    }

    /** Runs the main looper (100 ms of its clock a step) while the server answers on its own threads. */
    private fun runUntil(done: () -> Boolean) {
        // 600 rounds of 5 ms real sleep and 100 ms of looper time come to about 3 s of wall time
        // and a minute of looper time, so delayed work posted to the main looper can fire before
        // the timeout.
        repeat(600) {
            if (done()) return
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        throw AssertionError("timed out")
    }

    /**
     * The nav host's child fragments hold the shown destination; the first one with a view counts
     * as the sheet, and null means none is up yet.
     */
    private fun sheet(activity: Activity): View? =
        (activity as TorvenorPaymentActivity).supportFragmentManager.findFragmentById(R.id.nav_host)!!
            .childFragmentManager.fragments.firstOrNull { it.view != null }?.view

    private fun apps(activity: Activity, list: Int): RecyclerView {
        runUntil { (sheet(activity)?.findViewById<RecyclerView>(list)?.adapter?.itemCount ?: 0) > 0 }
        val view = sheet(activity)!!.requireViewById<RecyclerView>(list)
        // The list is measured and laid out 480 px wide with unbounded height because a
        // RecyclerView binds its rows only during layout, and findViewHolderForAdapterPosition
        // would otherwise return null.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        view.layout(0, 0, 480, view.measuredHeight)
        return view
    }

    /** Picks the listed app and answers its intent as the bank app would. */
    private fun payWithBank(activity: Activity, list: Int, intentUrl: String) {
        val row = apps(activity, list).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Bank Pay", row.requireViewById<TextView>(R.id.appName).text)
        row.performClick()
        // Idling runs the work the click posted, so the UPI launch is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val upi = shadowOf(activity).nextStartedActivityForResult
        // The UPI intent must carry the server's intent URL as data and be bound to the bank
        // package; the reply mimics a UPI app's response string.
        assertEquals(intentUrl, upi.intent.dataString)
        assertEquals(bank, upi.intent.`package`)
        shadowOf(activity).receiveResult(upi.intent, Activity.RESULT_OK, Intent().putExtra("response", "txnId=1&Status=SUCCESS"))
    }

    private fun result(activity: Activity): Bundle {
        runUntil { activity.isFinishing }
        val bundle = shadowOf(activity).resultIntent.getBundleExtra("upiResponse")!!
        assertEquals("UPI", bundle.getString("module"))
        return bundle
    }

    private fun assertResult(activity: Activity, code: String, message: String, statusCode: Int) {
        val bundle = result(activity)
        assertEquals(code, bundle.getString("upiResponseCode"))
        // The message is matched as a substring in the form message= X, statusCode= N, for example
        // message= UPI app not found, statusCode= 1106.
        assertTrue(bundle.getString("message"), bundle.getString("message")!!.contains("message= $message, statusCode= $statusCode"))
    }

    /**
     * Each listed package is marked mandate_available, so installation alone separates the
     * packages the tests pass in.
     */
    private fun mandate(id: String, vararg packages: String) = UpiDataResponse(
        id = id, status = "partial", upi_payload_intent = "upi://mandate?pa=lender@bank&tr=$id", purpose = "Loan EMI",
        first_collection_date = "2025-01-05 00:00:00", final_collection_date = "2026-01-05 00:00:00", maximum_amount = 500.0,
        available_upi_apps = packages.map { AvailableUpiApp(package_name = it, mandate_available = true) })

    @Test
    fun mandateShowsItsDetailsLaunchesTheChosenAppAndPollsToItsEnd() {
        val ends = listOf(Triple("REGISTER_SUCCESS", "COMPLETE", "Mandate REGISTER_SUCCESS, statusCode= 1103"),
            Triple("partial", "PARTIAL", "Mandate created partial, statusCode= 1108"),
            Triple("REJECTED", "FAILURE", "Mandate REJECTED, statusCode= 1104"))
        for ((n, end) in ends.withIndex()) {
            val id = "N$n"
            server.putMandate(id, mandate(id, "com.not.installed", bank))
            val activity = launch(id, TorvenorService.MANDATE)
            val list = apps(activity, R.id.upiAppsList)
            // The first answer lists an uninstalled app and the bank, and only the bank may be
            // shown.
            assertEquals(1, list.adapter!!.itemCount)
            val sheet = sheet(activity)!!
            assertEquals("Loan EMI", sheet.requireViewById<TextView>(R.id.purpose).text)
            // Dates come as yyyy-MM-dd HH:mm:ss and show as dd MMM yyyy, so 2025-01-05 00:00:00
            // becomes 05 Jan 2025.
            assertEquals("05 Jan 2025", sheet.requireViewById<TextView>(R.id.firstCollectionDate).text)
            assertEquals("05 Jan 2026", sheet.requireViewById<TextView>(R.id.finalCollectionDate).text)

            // The mandate is replaced before paying, so the checks after the app returns see the
            // final status.
            server.putMandate(id, mandate(id, bank).copy(status = end.first))
            payWithBank(activity, R.id.upiAppsList, "upi://mandate?pa=lender@bank&tr=$id")
            val bundle = result(activity)
            assertEquals(end.second, bundle.getString("upiResponseCode"))
            assertTrue(bundle.getString("message")!!.contains("message= ${end.third}"))
            // The first fetch, then one poll, or three while the mandate stays partial.
            assertEquals(if (end.first == "partial") 4 else 2, server.hits("v3/client/public/mandate/upi/$id"))
        }
    }

    @Test
    fun mandateWithoutAnAppOrCancelledEndsCancelled() {
        server.putMandate("N1", mandate("N1", "com.not.installed"))
        // With only an uninstalled app there is nothing to pick, and the flow ends CANCELLED with
        // 1106 without any tap.
        assertResult(launch("N1", TorvenorService.MANDATE), "CANCELLED", "UPI app not found", 1106)

        server.putMandate("N2", mandate("N2", bank))
        val activity = launch("N2", TorvenorService.MANDATE)
        apps(activity, R.id.upiAppsList)
        sheet(activity)!!.requireViewById<View>(R.id.cancelButton).performClick()
        assertResult(activity, "CANCELLED", "Transaction cancelled", 1105)
    }

    @Test
    fun mandateHttpErrorShowsItsMessageAndFailsPastTheRetries() {
        server.fail("N5", 503)
        val activity = launch("N5", TorvenorService.MANDATE)
        runUntil { sheet(activity)?.findViewById<TextView>(R.id.statusMessage)?.text.toString() == "Please retry in sometime." }
        // ViewModelProvider on the activity returns the instance the screen shares, so its status
        // marks when each retry's request has failed.
        val viewModel = ViewModelProvider(activity)[UpiViewModel::class.java]
        // Three retries show the message again; the fourth goes past the limit and ends the flow.
        repeat(4) {
            sheet(activity)!!.requireViewById<View>(R.id.retryButton).performClick()
            runUntil { viewModel.status.value?.status == ApiStatus.ERROR }
        }
        assertResult(activity, "FAILURE", "Please retry in sometime.", 1104)
        // Five hits: the first load and the four retries.
        assertEquals(5, server.hits("v3/client/public/mandate/upi/N5"))
    }

    @Test
    fun pennyDropChecksItsTransactionAfterTheApp() {
        // transaction reference -> result and message: a success, 404s up to the limit, a 403
        val cases = listOf(Triple("R1", "COMPLETE", "Transaction success, statusCode= 1103"),
            Triple("R2", "FAILURE", "Transaction unknown, statusCode= 1104"),
            Triple("R3", "FAILURE", "Transaction request failed for r3, statusCode= 1104"))
        server.putPayment("R1", PaymentStatusResponse(id = "R1", state = "success"))
        // R2 is left unseeded, so its lookups get the 404s the cases expect, while R3 answers 403.
        server.fail("R3", 403)
        for ((ref, code, message) in cases) {
            val intentUrl = "upi://pay?pa=verify@bank&tr=$ref"
            // The penny drop is seeded under K plus the reference and launched with that id, while
            // the status check is counted on the reference itself.
            server.putPennyDrop("K$ref", ReversePennyDropResponse(intent_url = intentUrl, transaction_ref = ref,
                available_upi_apps = listOf(AvailableUpiApp(package_name = bank), AvailableUpiApp(package_name = "com.not.installed"))))
            val activity = launch("K$ref", TorvenorService.REVERSE_PENNY_DROP)
            assertEquals(1, apps(activity, R.id.appsList).adapter!!.itemCount)
            payWithBank(activity, R.id.appsList, intentUrl)
            val bundle = result(activity)
            assertEquals(code, bundle.getString("upiResponseCode"))
            assertTrue(bundle.getString("message")!!.contains("message= $message"))
            // A 404 after the app's return is checked again up to the limit; 403 ends at once.
            assertEquals(if (ref == "R2") 3 else 1, server.hits("v3/client/public/upi/$ref"))
        }
    }

    @Test
    fun gatewayRegistrationOpensTheActivityAndBackCancelsWithEvents() {
        // The provider is created first; the test relies on that to make the UPI module available
        // from the registry.
        Robolectric.buildContentProvider(UpiSdkProvider::class.java).create()
        val intent = AvailableFeatureRegistrationInterfaces.getFeatureInterfaceForModuleType(ModuleType.UPI)!!
            .getModuleIntent(caller)
            .putExtra("config", TorvenorConfig(requestId = "N7", clientId = "id", clientSecret = "secret",
                environment = TorvenorEnvironment.SANDBOX, upiServiceMode = TorvenorService.MANDATE))
        server.putMandate("N7", mandate("N7", bank))
        val activity = Robolectric.buildActivity(TorvenorPaymentActivity::class.java, intent).setup().get()
        apps(activity, R.id.upiAppsList)

        // Back while the sheet is shown must cancel. Gateway events are read from the broadcasts
        // the application recorded, with the initiate event first and the cancel last.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("CANCELLED", result(activity).getString("upiResponseCode"))
        val events = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents
            .filter { it.action == "in.torvenor.sdk.gateway.event" }.map { it.getStringExtra("updateGatewayEvent")!! }
        assertTrue(events.toString(), events.first().contains("action = TORVENOR_INITIATED"))
        assertTrue(events.toString(), events.last().contains("action = CANCELLED"))
    }

    @Test
    fun dependencyCheckIsFalseWithoutTheMaterialLibrary() {
        val name = DependencyCheckerKt::class.java.name
        val parent = DependencyCheckerKt::class.java.classLoader!!
        // Loads the checker again where the material library is absent.
        val loader = object : ClassLoader(parent) {
            // Material classes fail to load, and the checker class is defined here from its own
            // bytes so its lookups go through this loader; all other classes come from the parent.
            // findLoadedClass stops a second define, which would throw LinkageError.
            override fun loadClass(className: String, resolve: Boolean): Class<*> = when {
                className.startsWith("com.google.android.material.") -> throw ClassNotFoundException(className)
                className == name -> findLoadedClass(className) ?: parent.getResourceAsStream(className.replace('.', '/') + ".class")!!
                    .readBytes().let { defineClass(className, it, 0, it.size) }
                else -> super.loadClass(className, resolve)
            }
        }
        // areDependenciesAvailable is a top-level function compiled to a static method on the Kt
        // class, so invoke takes a null receiver.
        assertEquals(false, loader.loadClass(name).getMethod("areDependenciesAvailable").invoke(null))
    }
}
