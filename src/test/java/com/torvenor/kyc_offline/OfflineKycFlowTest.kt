/*
 * Exercises offline Aadhaar KYC both as a module started from the gateway's web page and through
 * TorvenorOkycSession. runPage plays the page's side by calling the UIDAIListener bridge through
 * Aadhaar, OTP, share code and download, checking the view model's screen on the way. The gateway
 * tests hand the module's result back to the gateway, then check the file chooser callback and the
 * JavaScript callback the page receives. The session tests hand TorvenorActivity's result to the
 * host and check what reaches the OKYC listener. zip is what the download delivers, and every
 * returned XML must match it byte for byte.
 */
package com.torvenor.kyc_offline

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.webkit.ValueCallback
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import app.webbridge.FeatureJsBridge
import com.lansaro.android.R
import com.torvenor.kyc_offline.provider.OfflineKycProvider
import com.torvenor.kyc_offline.ui.OkycScreen
import `in`.torvenor.sdk.gateway.Torvenor
import `in`.torvenor.sdk.gateway.TorvenorActivity
import `in`.torvenor.sdk.gateway.enums.TorvenorEnvironment
import `in`.torvenor.sdk.gateway.enums.TorvenorServiceMode
import `in`.torvenor.sdk.gateway.event.model.GatewayEvent
import `in`.torvenor.sdk.gateway.interfaces.TorvenorSuccessFailureInterface
import `in`.torvenor.sdk.gateway.model.TorvenorConfig
import `in`.torvenor.sdk.gateway.model.TorvenorSdkResponse
import `in`.torvenor.sdk.gateway.ui.WebviewFragment
import `in`.torvenor.sdk.kyc.TorvenorOkycSession
import `in`.torvenor.sdk.kyc.offline.OKycResponseListener
import `in`.torvenor.sdk.kyc.offline.model.OKycResponse
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import viewmodel.OfflineKycViewModel
import androidx.lifecycle.ViewModelProvider
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class OfflineKycFlowTest {
    /**
     * Each listener call is appended in order with true for success, so tests read the first and
     * second reports by index.
     */
    private val responses = ArrayList<Pair<Boolean, OKycResponse>>()
    /** The OKYC session's listener. */
    private val okycListener = object : OKycResponseListener {
        override fun onOKycSuccess(response: OKycResponse) { responses.add(true to response) }
        override fun onOKycFailure(response: OKycResponse) { responses.add(false to response) }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A made Aadhaar download: a zip holding one XML file. */
    private val zip = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { it.putNextEntry(ZipEntry("offlineaadhaar.xml")); it.write("<OfflinePaperlessKyc/>".toByteArray()) }
    }.toByteArray()

    /** The offline KYC web view's page, as the page reaches it: through the UIDAIListener bridge. */
    private fun webView(activity: FragmentActivity): WebviewFragment {
        // Uses the nav host's primary child fragment, falling back to its first child when none is
        // set as primary. The web view fragment sits in that fragment's child manager.
        val okyc = activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.primaryNavigationFragment
            ?: activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.fragments[0]
        return okyc.childFragmentManager.findFragmentById(R.id.okycWebView) as WebviewFragment
    }

    /** Runs the page through Aadhaar -> OTP -> share code -> download, calling the bridge as the page would. */
    private fun runPage(activity: FragmentActivity, failWith: String? = null) {
        // Idling first lets fragment transactions queued by setup attach before the fragments are
        // looked up.
        idle()
        val web = webView(activity)
        val page = shadowOf(web.binding!!.webView).getJavascriptInterface("UIDAIListener")
        // Finds the first public method with the given name, so overloads are not told apart.
        // Idling after each call lets posted screen changes land before the next assert.
        val call = { name: String, args: Array<Any?> -> page.javaClass.methods.first { it.name == name }.invoke(page, *args); idle() }
        // Same owner and factory as the activity's own lookup, so this is the instance the screens
        // use.
        val vm = ViewModelProvider(activity, OfflineKycViewModel.factory())[OfflineKycViewModel::class.java]
        call("aadhaarNumber", arrayOf("999988887777"))
        call("captchaNumber", arrayOf("ab12"))
        assertEquals("999988887777", vm.aadhaarInput.get())
        // An error text with a null message ends the run before OTP. The session test expects such
        // a run to report error code 1002 with that text.
        if (failWith != null) { call("messageChange", arrayOf(failWith, null)); return }
        call("messageChange", arrayOf(null, "Successfully Generated One Time Password (OTP)"))
        assertEquals(OkycScreen.OTP, vm.currentScreen.get())
        call("getOtp", arrayOf("123456"))
        // After the OTP is entered, the "Offline eKYC" button is what moves the flow to the share
        // code screen.
        call("buttonClicked", arrayOf("Offline eKYC"))
        assertEquals(OkycScreen.SHARE_CODE, vm.currentScreen.get())
        call("shareCode", arrayOf("1234"))
        (web as android.webkit.DownloadListener).onDownloadStart(
            "data:text/plain;base64," + java.util.Base64.getEncoder().encodeToString(zip), null, null, null, 0L)
        // The download arrives as a base64 data URL of zip. Idling lets it be saved and the result
        // be set before the caller reads it.
        idle()
    }

    /**
     * Treats the URI's path as a local file path, so it only works for file URIs.
     */
    private fun xmlBytes(uri: Uri?) = java.io.File(uri!!.path!!).readBytes()

    /**
     * Set by the gateway's file chooser callback: the XML URI on success, an empty array on back
     * press, null until called.
     */
    private var chosen: Array<Uri>? = null

    /** The gateway page picks offline KYC and opens the file chooser; returns the gateway, its fragment and the module's launch. */
    private fun launchFromGateway(): Triple<TorvenorActivity, WebviewFragment, Intent> {
        // The provider's creation registers offline KYC as a feature the gateway can start.
        Robolectric.buildContentProvider(OfflineKycProvider::class.java).create()
        val host = Robolectric.buildActivity(ComponentActivity::class.java).create()
        val listener = object : TorvenorSuccessFailureInterface {
            override fun onSuccess(response: TorvenorSdkResponse) {}
            override fun onFailure(response: TorvenorSdkResponse) {}
            override fun onUpdateEvent(event: GatewayEvent) {}
        }
        val torvenor = Torvenor()
        torvenor.initSession(host.get(), listener)
        host.start().resume()
        // startSession starts TorvenorActivity for a result from the host; that request's intent
        // builds the gateway below.
        torvenor.startSession(TorvenorConfig(requestId = "DID1", userIdentifier = "user@example.com"), listener)
        val gateway = Robolectric.buildActivity(TorvenorActivity::class.java, shadowOf(host.get()).nextStartedActivityForResult.intent).setup()
        idle()
        // The web view fragment is the nav host's first child.
        val fragment = gateway.get().supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.fragments[0] as WebviewFragment
        // The page picks offline KYC, then its file input opens the chooser: "offline KYC" starts the module.
        (shadowOf(fragment.binding!!.webView).getJavascriptInterface("androidSdkListener") as FeatureJsBridge).triggerOkycFlow()
        // Both the chooser parameters are null; the callback just stores what the gateway passes
        // back.
        fragment.onShowFileChooser(ValueCallback { chosen = it }, null)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        val launched = shadowOf(gateway.get()).nextStartedActivityForResult.intent
        assertEquals(OfflineKycActivity::class.java.name, launched.component!!.className)
        return Triple(gateway.get(), fragment, launched)
    }

    @Test
    fun gatewayLaunchesTheRegisteredModuleAndHandsTheDownloadToThePage() {
        val (gateway, fragment, launched) = launchFromGateway()
        val module = Robolectric.buildActivity(OfflineKycActivity::class.java, launched).setup()
        runPage(module.get())
        val result = shadowOf(module.get())
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals("KYC_OFFLINE", result.resultIntent.getStringExtra("module"))
        val okyc = result.resultIntent.getBundleExtra("okycResponse")!!
        // 1001 is the success code, and the share code entered on the page comes back in the
        // bundle.
        assertEquals(1001, okyc.getInt("response_code"))
        assertEquals("1234", okyc.getString("share_code"))
        @Suppress("DEPRECATION") val xml = okyc.getParcelable<Uri>("aadhaar_xml")
        assertArrayEquals(zip, xmlBytes(xml))

        // Feeding the module's result to the gateway must complete the chooser with exactly the
        // XML URI and load the page callback with code, 'Success' and share code.
        shadowOf(gateway).receiveResult(launched, result.resultCode, result.resultIntent)
        idle()
        assertEquals(listOf(xml), chosen!!.toList())
        assertEquals("javascript:offlineKycSDKCallback('1001','Success', '1234')", shadowOf(fragment.binding!!.webView).lastLoadedUrl)
    }

    @Test
    fun backPressInTheModuleGives1010ToThePage() {
        val (gateway, fragment, launched) = launchFromGateway()
        val module = Robolectric.buildActivity(OfflineKycActivity::class.java, launched).setup()
        idle()
        module.get().onBackPressedDispatcher.onBackPressed()
        assertTrue(module.get().isFinishing)
        val result = shadowOf(module.get())
        assertEquals(1010, result.resultIntent.getBundleExtra("okycResponse")!!.getInt("response_code"))

        shadowOf(gateway).receiveResult(launched, result.resultCode, result.resultIntent)
        idle()
        // On back press the chooser gets an empty array and the page gets code 1010 with an empty
        // share code.
        assertEquals(0, chosen!!.size)
        assertEquals("javascript:offlineKycSDKCallback('1010','User cancelled by back press', '')", shadowOf(fragment.binding!!.webView).lastLoadedUrl)
    }

    @Test
    fun okycSessionReportsTheScreensSuccessAndFailure() {
        val host = Robolectric.buildActivity(ComponentActivity::class.java).create()
        val session = TorvenorOkycSession()
        session.init(host.get(), TorvenorConfig(environment = TorvenorEnvironment.SANDBOX), okycListener)
        host.start().resume()
        // One session runs twice: a clean run, then a run that fails with the given text. Each
        // start launches a new TorvenorActivity whose config asks for OKYC mode.
        for (failure in listOf(null, "Exceeded maximum OTP attempts")) {
            session.start()
            val launched = shadowOf(host.get()).nextStartedActivityForResult.intent
            @Suppress("DEPRECATION")
            assertEquals(TorvenorServiceMode.OKYC, (launched.getSerializableExtra("config") as TorvenorConfig).serviceMode)
            val torvenor = Robolectric.buildActivity(TorvenorActivity::class.java, launched).setup()
            runPage(torvenor.get(), failure)
            // TorvenorActivity finishes with the screens' torvenor_result; the result that Android
            // hands back is the one set at that first finish (the response code, the bundle's extras).
            val okyc = shadowOf(torvenor.get()).resultIntent.getBundleExtra("okycResponse")!!
            assertTrue(torvenor.get().isFinishing)
            // The bundle's response_code becomes the result code and its entries become the
            // extras, so the host sees what Android delivers.
            shadowOf(host.get()).receiveResult(launched, okyc.getInt("response_code"), Intent().putExtras(okyc))
        }
        val (ok, success) = responses[0]
        assertTrue(ok)
        // The success report carries code 1001, the share code and the XML; the failure report
        // carries errorCode 1002 and the page's text.
        assertEquals(1001, success.code)
        assertEquals("1234", success.shareCode)
        assertArrayEquals(zip, xmlBytes(success.aadhaarXML))
        val (failed, failure) = responses[1]
        assertEquals(false, failed)
        assertEquals(1002, failure.errorCode)
        assertEquals("Exceeded maximum OTP attempts", failure.message)
    }

    @Test
    fun okycSessionReportsToAListenerThatOnlyItHolds() {
        val host = Robolectric.buildActivity(ComponentActivity::class.java).create()
        val session = TorvenorOkycSession()
        session.init(host.get(), TorvenorConfig(environment = TorvenorEnvironment.SANDBOX), object : OKycResponseListener {
            override fun onOKycSuccess(response: OKycResponse) { responses.add(true to response) }
            override fun onOKycFailure(response: OKycResponse) { responses.add(false to response) }
        })
        host.start().resume()
        session.start()
        // Collecting garbage between start and result makes the test fail if the session keeps its
        // listener only weakly. single() also requires exactly one report.
        System.gc()
        shadowOf(host.get()).receiveResult(shadowOf(host.get()).nextStartedActivityForResult.intent, 1002, Intent())
        assertEquals(1002, responses.single().second.errorCode)
    }

    @Test
    fun recreatedModuleKeepsWhatThePageReported() {
        // The module is built with no launch intent; only its view model's survival is tested.
        val module = Robolectric.buildActivity(OfflineKycActivity::class.java).setup()
        idle()
        // A lambda, so the view model is fetched from whichever activity instance exists after
        // recreation. ViewModel instances outlive a configuration-change recreate.
        val vm = { ViewModelProvider(module.get(), OfflineKycViewModel.factory())[OfflineKycViewModel::class.java] }
        vm().otpInput.set("123456")
        module.recreate()
        idle()
        assertEquals("123456", vm().otpInput.get())
    }
}
