package `in`.torvenor.sdk.gateway

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.ValueCallback
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog
import app.webbridge.FeatureJsBridge
import app.webbridge.GatewayEventBridge
import com.torvenor.torvenor_permissions.PermissionsActivity
import `in`.torvenor.sdk.gateway.enums.ModuleType
import `in`.torvenor.sdk.gateway.enums.TorvenorErrorCode
import `in`.torvenor.sdk.gateway.event.model.GatewayEvent
import `in`.torvenor.sdk.gateway.interfaces.FeatureRegistrationInterface
import `in`.torvenor.sdk.gateway.interfaces.TorvenorSuccessFailureInterface
import `in`.torvenor.sdk.gateway.model.TorvenorConfig
import `in`.torvenor.sdk.gateway.model.TorvenorException
import `in`.torvenor.sdk.gateway.model.TorvenorSdkResponse
import `in`.torvenor.sdk.gateway.providersList.AvailableFeatureRegistrationInterfaces
import `in`.torvenor.sdk.gateway.ui.WebviewFragment
import `in`.torvenor.sdk.kyc.TorvenorWorkflowSession
import `in`.torvenor.sdk.kyc.workflow.WorkflowResponseListener
import `in`.torvenor.sdk.kyc.workflow.model.WorkflowResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** A module screen that the gateway launches in these tests. */
class ModuleTestActivity : ComponentActivity()

@RunWith(RobolectricTestRunner::class)
class GatewaySdkTest {
    private val successes = ArrayList<TorvenorSdkResponse>()
    private val failures = ArrayList<TorvenorSdkResponse>()
    private val events = ArrayList<GatewayEvent>()
    private val listener = object : TorvenorSuccessFailureInterface {
        override fun onSuccess(response: TorvenorSdkResponse) { successes.add(response) }
        override fun onFailure(response: TorvenorSdkResponse) { failures.add(response) }
        override fun onUpdateEvent(event: GatewayEvent) { events.add(event) }
    }
    private lateinit var host: ActivityController<ComponentActivity>

    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** The README's caller, from a plain ComponentActivity; returns the launched TorvenorActivity. */
    private fun startGateway(): ActivityController<TorvenorActivity> {
        host = Robolectric.buildActivity(ComponentActivity::class.java).create()
        val torvenor = Torvenor()
        torvenor.initSession(host.get(), listener)
        host.start().resume()
        torvenor.startSession(TorvenorConfig(requestId = "DID1", userIdentifier = "user@example.com"), listener)
        val launched = shadowOf(host.get()).nextStartedActivityForResult.intent
        val gateway = Robolectric.buildActivity(TorvenorActivity::class.java, launched).setup()
        idle()
        return gateway
    }

    private fun fragment(gateway: ActivityController<TorvenorActivity>) =
        gateway.get().supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.fragments[0] as WebviewFragment

    private fun sdkBridge(gateway: ActivityController<TorvenorActivity>) =
        shadowOf(fragment(gateway).binding!!.webView).getJavascriptInterface("androidSdkListener") as FeatureJsBridge

    private fun returnToHost(gateway: ActivityController<TorvenorActivity>) {
        val shadow = shadowOf(gateway.get())
        shadowOf(host.get()).receiveResult(gateway.get().intent, shadow.resultCode, shadow.resultIntent)
    }

    private fun register(type: ModuleType) = AvailableFeatureRegistrationInterfaces.addFeatureInterface(object : FeatureRegistrationInterface {
        override fun getModuleIntent(activity: ComponentActivity) = Intent(activity, ModuleTestActivity::class.java)
        override fun getModuleType() = type
        override fun getModuleVersions() = "1.0"
    })

    @Test
    fun sessionLoadsTheGatewayPageAndReturnsThePageSuccess() {
        val gateway = startGateway()
        val url = shadowOf(fragment(gateway).binding!!.webView).lastLoadedUrl
        assertTrue(url, url.startsWith("https://ext.gateway.example/gateway/login/DID1?identifier=user%40example.com&aar_version=5.0.9"))

        sdkBridge(gateway).onGatewayEventSuccess("{\"status\":\"approved\"}")
        idle(2)
        assertTrue(gateway.get().isFinishing)
        returnToHost(gateway)
        val response = successes.single()
        assertEquals("{\"status\":\"approved\"}", response.message)
        assertEquals(1001, response.responseCode)
        assertEquals("DID1", response.documentId)
        assertEquals("user@example.com", response.customerIdentifier)
    }

    @Test
    fun startWithoutInitFailsAndPageFailuresCarryTheirErrorCode() {
        Torvenor().startSession(TorvenorConfig(), listener)
        assertEquals(TorvenorErrorCode.INIT_NOT_CALLED.errorCode, failures.single().errorCode)

        val gateway = startGateway()
        sdkBridge(gateway).sendFailureEvent("TX1", "DID1", "1003", "declined")
        idle(2)
        returnToHost(gateway)
        val response = failures.last()
        assertEquals("declined", response.message)
        assertEquals(1003, response.errorCode)
        assertEquals("TX1", response.txnId)
    }

    @Test
    fun backPressCancelDialogClosesWithMinus1000() {
        val gateway = startGateway()
        gateway.get().onBackPressedDispatcher.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(-1000, shadowOf(gateway.get()).resultCode)
        returnToHost(gateway)
        assertEquals("Cancelled by user", failures.single().message)
        assertEquals(-1000, failures.single().errorCode)
    }

    @Test
    fun pageEventsReachTheCallerThroughTheBroadcast() {
        val gateway = startGateway()
        val eventBridge = shadowOf(fragment(gateway).binding!!.webView).getJavascriptInterface("androidGatewayEventListener") as GatewayEventBridge
        eventBridge.sendEvent("{\"screen\":\"otp\"}")
        sdkBridge(gateway).setCurrentState("{\"step\":\"video\"}")
        idle()
        assertEquals(listOf("{\"screen\":\"otp\"}", "{\"step\":\"video\"}"), events.map { it.toString() })
    }

    @Test
    fun esignTriggerLaunchesTheModuleAndItsResultReachesThePage() {
        register(ModuleType.ESIGN_OTP)
        val gateway = startGateway()
        assertTrue(sdkBridge(gateway).sendOtpSigningTriggerEvent("TX1", "DID1", "<xml/>", "1234", "sig", "SEED", "nsdl"))
        val launched = shadowOf(gateway.get()).nextStartedActivityForResult.intent
        assertEquals(ModuleTestActivity::class.java.name, launched.component!!.className)
        @Suppress("UNCHECKED_CAST")
        val inputs = launched.getSerializableExtra("extraInputs") as Map<String, Any?>
        assertEquals("TX1", inputs["txnId"])
        assertEquals("nsdl", inputs["provider"])

        val result = Intent().putExtra("module", "ESIGN_OTP").putExtra("signCompletionResponse", "{\"signed\":true}")
        shadowOf(gateway.get()).receiveResult(launched, Activity.RESULT_OK, result)
        idle()
        assertEquals("javascript:androidEsignComplete({\"signed\":true})", shadowOf(fragment(gateway).binding!!.webView).lastLoadedUrl)
    }

    @Test
    fun fileChooserOpensTheCameraModuleAndHandsItsFileToThePage() {
        register(ModuleType.KYC_ML)
        val gateway = startGateway()
        var chosen: Array<Uri>? = null
        fragment(gateway).onShowFileChooser(ValueCallback { chosen = it }, null)
        val launched = shadowOf(gateway.get()).nextStartedActivityForResult.intent
        assertEquals(ModuleTestActivity::class.java.name, launched.component!!.className)

        val video = Uri.parse("file:///video.mp4")
        shadowOf(gateway.get()).receiveResult(launched, Activity.RESULT_OK, Intent().putExtra("module", "KYC_ML").putExtra("mediaFileUri", video))
        assertEquals(listOf(video), chosen!!.toList())
    }

    @Test
    fun workflowSessionMapsTheResultCodes() {
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).create()
        val activity = controller.get()
        val session = TorvenorWorkflowSession()
        try {
            session.start("DID2", "user")
            throw AssertionError("start before init")
        } catch (e: TorvenorException) {
            assertEquals(TorvenorErrorCode.INIT_NOT_CALLED, e.errorCode)
        }
        val responses = ArrayList<Pair<Boolean, WorkflowResponse>>()
        session.responseListener = object : WorkflowResponseListener {
            override fun onWorkflowSuccess(response: WorkflowResponse) { responses.add(true to response) }
            override fun onWorkflowFailure(response: WorkflowResponse) { responses.add(false to response) }
        }
        session.init(activity, TorvenorConfig())
        controller.start().resume()
        session.start("DID2", "user", "TOKEN")
        val launched = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(TorvenorActivity::class.java.name, launched.component!!.className)
        assertEquals("DID2", launched.getStringExtra("document_id"))
        assertEquals(`in`.torvenor.sdk.kyc.R.navigation.nav_offer_letter, launched.getIntExtra("navigation_graph", 0))

        shadowOf(activity).receiveResult(launched, 1001, Intent())
        session.start("DID2", "user")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, 1002, Intent().putExtra("permissions", "{android.permission.CAMERA=false}"))
        assertEquals("KYC Success", responses[0].second.message)
        assertTrue(responses[0].first)
        assertEquals(false, responses[1].first)
        assertEquals("{android.permission.CAMERA=false}", responses[1].second.permissions)
        assertEquals(1002, responses[1].second.errorCode)
    }

    @Test
    fun permissionsActivityReturnsTheGrantedMap() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val intent = Intent(app, PermissionsActivity::class.java)
            .putExtra("permissions", arrayOf("android.webkit.resource.VIDEO_CAPTURE", Manifest.permission.RECORD_AUDIO))
        val activity = Robolectric.buildActivity(PermissionsActivity::class.java, intent).setup().get()
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())

        activity.onRequestPermissionsResult(101, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(-1))
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertEquals(
            mapOf(Manifest.permission.CAMERA to "true", Manifest.permission.RECORD_AUDIO to "false"),
            shadowOf(activity).resultIntent.getStringExtra("permissions")!!.trim('{', '}').split(", ").associate { it.substringBefore('=') to it.substringAfter('=') }
        )
    }
}
