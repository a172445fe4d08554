/*
 * Runs the gateway SDK end to end under Robolectric. A plain ComponentActivity host starts a
 * session, and the TorvenorActivity it asks to launch is built from the recorded intent. The tests
 * then act as the web page by calling the bridge objects registered on the fragment's WebView or
 * the WebView's client callbacks. Results return when the gateway's result code and intent are
 * copied into the host with receiveResult, which reaches one listener that records successes,
 * failures and events. Posted work, including delayed closes and load timeouts, runs only when
 * idle advances the main looper's clock.
 */
package `in`.torvenor.sdk.gateway

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.webbridge.FeatureJsBridge
import app.webbridge.GatewayEventBridge
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.GoogleApi
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.internal.TaskApiCall
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.torvenor.kyc_ml.MlCameraActivity
import com.torvenor.kyc_ml.provider.KycMlCameraProvider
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
import java.time.Duration
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowWebView

/** A module screen that the gateway launches in these tests. */
class ModuleTestActivity : ComponentActivity()

/** Play services' location settings check: the settings cannot be changed on this device. */
@Implements(GoogleApi::class)
class LocationSettingsUnavailable {
    /**
     * Every read call made through GoogleApi returns a task that has already failed with an
     * ApiException, whatever the call asks for.
     */
    @Implementation
    fun <R, A : Api.AnyClient> doRead(call: TaskApiCall<A, R>): Task<R> = Tasks.forException(ApiException(Status(8502)))
}

/**
 * JUnit makes a new instance for each test method, so the lists below start empty in every test.
 */
@RunWith(RobolectricTestRunner::class)
class GatewaySdkTest {
    /**
     * The shared listener fills these lists. Tests read them with single() or by index, so a
     * duplicate callback makes single() fail.
     */
    private val successes = ArrayList<TorvenorSdkResponse>()
    private val failures = ArrayList<TorvenorSdkResponse>()
    private val events = ArrayList<GatewayEvent>()
    /**
     * initSession and startSession both get this same listener, so every callback in a test lands
     * in these lists.
     */
    private val listener = object : TorvenorSuccessFailureInterface {
        override fun onSuccess(response: TorvenorSdkResponse) { successes.add(response) }
        override fun onFailure(response: TorvenorSdkResponse) { failures.add(response) }
        override fun onUpdateEvent(event: GatewayEvent) { events.add(event) }
    }
    /**
     * startGateway sets this. returnToHost needs it to hand the gateway's result to the activity
     * that started it.
     */
    private lateinit var host: ActivityController<ComponentActivity>

    /**
     * Runs main-looper tasks that come due within the given seconds; with 0, only tasks already
     * due run. Delayed closes need 1 to 3 seconds, and the load timeout needs 40.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** The README's caller, from a plain ComponentActivity; returns the launched TorvenorActivity. */
    private fun startGateway(): ActivityController<TorvenorActivity> {
        // The host is only created when initSession is called, and it is started and resumed
        // before startSession runs.
        host = Robolectric.buildActivity(ComponentActivity::class.java).create()
        val torvenor = Torvenor()
        torvenor.initSession(host.get(), listener)
        host.start().resume()
        // Only the request id and user identifier are set. The page URL checked in the first test
        // is built from them.
        torvenor.startSession(TorvenorConfig(requestId = "DID1", userIdentifier = "user@example.com"), listener)
        // The host does not run the gateway itself. The intent it asked to start for a result is
        // taken from its shadow, and setup drives TorvenorActivity built from it to resumed.
        val launched = shadowOf(host.get()).nextStartedActivityForResult.intent
        val gateway = Robolectric.buildActivity(TorvenorActivity::class.java, launched).setup()
        // Lets the fragment's posted setup run, so the WebView has loaded its first URL before the
        // test looks at it.
        idle()
        return gateway
    }

    /**
     * The page fragment is the first child of the primary navigation fragment. The cast and !!
     * make the test fail if that layout changes.
     */
    private fun fragment(gateway: ActivityController<TorvenorActivity>) =
        gateway.get().supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.fragments[0] as WebviewFragment

    /**
     * This is the object the fragment registered on the WebView as androidSdkListener, so tests
     * call the same methods the page's script would.
     */
    private fun sdkBridge(gateway: ActivityController<TorvenorActivity>) =
        shadowOf(fragment(gateway).binding!!.webView).getJavascriptInterface("androidSdkListener") as FeatureJsBridge

    /**
     * Delivers the gateway's result code and data to the host as the answer to its start request.
     * The listener sees a result only after this call.
     */
    private fun returnToHost(gateway: ActivityController<TorvenorActivity>) {
        val shadow = shadowOf(gateway.get())
        shadowOf(host.get()).receiveResult(gateway.get().intent, shadow.resultCode, shadow.resultIntent)
    }

    /**
     * Registers a feature whose module intent opens ModuleTestActivity with the module type's name
     * as action, so tests can tell which module was launched.
     */
    private fun register(type: ModuleType) = AvailableFeatureRegistrationInterfaces.addFeatureInterface(object : FeatureRegistrationInterface {
        override fun getModuleIntent(activity: ComponentActivity) = Intent(activity, ModuleTestActivity::class.java).setAction(type.name)
        override fun getModuleType() = type
        override fun getModuleVersions() = "1.0"
    })

    /**
     * A success event from the page closes the gateway after a delay. The host then gets exactly
     * one success carrying the page's JSON and the config's ids.
     */
    @Test
    fun sessionLoadsTheGatewayPageAndReturnsThePageSuccess() {
        val gateway = startGateway()
        val url = shadowOf(fragment(gateway).binding!!.webView).lastLoadedUrl
        // The identifier's '@' appears as %40 in the query. Only the start of the URL is compared,
        // so later parameters are not checked.
        assertTrue(url, url.startsWith("https://ext.gateway.example/gateway/login/DID1?identifier=user%40example.com&aar_version=5.0.9"))

        sdkBridge(gateway).onGatewayEventSuccess("{\"status\":\"approved\"}")
        // The close is posted with a delay, and two seconds of idling let it run before
        // isFinishing is read.
        idle(2)
        assertTrue(gateway.get().isFinishing)
        returnToHost(gateway)
        val response = successes.single()
        assertEquals("{\"status\":\"approved\"}", response.message)
        // A success reports 1001 in responseCode, separate from the page's own status in message.
        assertEquals(1001, response.responseCode)
        assertEquals("DID1", response.documentId)
        assertEquals("user@example.com", response.customerIdentifier)
    }

    /**
     * startSession without initSession fails at once through the listener and launches nothing. A
     * failure event from the page then has its string error code parsed to an int.
     */
    @Test
    fun startWithoutInitFailsAndPageFailuresCarryTheirErrorCode() {
        Torvenor().startSession(TorvenorConfig(), listener)
        assertEquals(TorvenorErrorCode.INIT_NOT_CALLED.errorCode, failures.single().errorCode)

        val gateway = startGateway()
        // The page sends the error code as the string "1003", and the listener gets the int 1003.
        sdkBridge(gateway).sendFailureEvent("TX1", "DID1", "1003", "declined")
        idle(2)
        returnToHost(gateway)
        // This reads last() and not single() because the INIT_NOT_CALLED failure from the first
        // call is still in the list.
        val response = failures.last()
        assertEquals("declined", response.message)
        assertEquals(1003, response.errorCode)
        assertEquals("TX1", response.txnId)
    }

    /**
     * Back shows a cancel dialog. Its negative button ends the gateway with result code -1000, and
     * the listener reports that as a failure with a fixed message.
     */
    @Test
    fun backPressCancelDialogClosesWithMinus1000() {
        val gateway = startGateway()
        // The dialog is read as the latest one shown, and its negative button confirms the cancel.
        gateway.get().onBackPressedDispatcher.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(-1000, shadowOf(gateway.get()).resultCode)
        returnToHost(gateway)
        assertEquals("Cancelled by user", failures.single().message)
        assertEquals(-1000, failures.single().errorCode)
    }

    /**
     * Events reach the caller by two paths: GatewayEventBridge.sendEvent and the SDK bridge's
     * setCurrentState. Both arrive at onUpdateEvent in call order once idle runs the queued
     * deliveries.
     */
    @Test
    fun pageEventsReachTheCallerThroughTheBroadcast() {
        val gateway = startGateway()
        val eventBridge = shadowOf(fragment(gateway).binding!!.webView).getJavascriptInterface("androidGatewayEventListener") as GatewayEventBridge
        eventBridge.sendEvent("{\"screen\":\"otp\"}")
        sdkBridge(gateway).setCurrentState("{\"step\":\"video\"}")
        idle()
        // Each event's toString is its JSON text, and the list order shows sendEvent's payload
        // arrived first.
        assertEquals(listOf("{\"screen\":\"otp\"}", "{\"step\":\"video\"}"), events.map { it.toString() })
    }

    /**
     * An OTP signing trigger launches the registered ESIGN_OTP module with its arguments in the
     * extraInputs map. The module's result goes back to the page as a javascript: URL.
     */
    @Test
    fun esignTriggerLaunchesTheModuleAndItsResultReachesThePage() {
        register(ModuleType.ESIGN_OTP)
        val gateway = startGateway()
        // The call returns true because ESIGN_OTP was registered before the gateway started.
        assertTrue(sdkBridge(gateway).sendOtpSigningTriggerEvent("TX1", "DID1", "<xml/>", "1234", "sig", "SEED", "nsdl"))
        val launched = shadowOf(gateway.get()).nextStartedActivityForResult.intent
        assertEquals(ModuleTestActivity::class.java.name, launched.component!!.className)
        @Suppress("UNCHECKED_CAST")
        val inputs = launched.getSerializableExtra("extraInputs") as Map<String, Any?>
        assertEquals("TX1", inputs["txnId"])
        assertEquals("nsdl", inputs["provider"])

        // The result intent names its module and carries the signing response. The response text
        // is passed unchanged as the argument of androidEsignComplete.
        val result = Intent().putExtra("module", "ESIGN_OTP").putExtra("signCompletionResponse", "{\"signed\":true}")
        shadowOf(gateway.get()).receiveResult(launched, Activity.RESULT_OK, result)
        idle()
        assertEquals("javascript:androidEsignComplete({\"signed\":true})", shadowOf(fragment(gateway).binding!!.webView).lastLoadedUrl)
    }

    /**
     * With KYC_ML registered, the page's file chooser launches that module. The mediaFileUri in
     * the module's result is handed to the chooser callback as a one-element array.
     */
    @Test
    fun fileChooserOpensTheCameraModuleAndHandsItsFileToThePage() {
        register(ModuleType.KYC_ML)
        val gateway = startGateway()
        var chosen: Array<Uri>? = null
        // Null chooser params are accepted on this path.
        fragment(gateway).onShowFileChooser(ValueCallback { chosen = it }, null)
        val launched = shadowOf(gateway.get()).nextStartedActivityForResult.intent
        assertEquals(ModuleTestActivity::class.java.name, launched.component!!.className)

        val video = Uri.parse("file:///video.mp4")
        // The callback runs inside receiveResult itself, so no idle is needed before the check.
        shadowOf(gateway.get()).receiveResult(launched, Activity.RESULT_OK, Intent().putExtra("module", "KYC_ML").putExtra("mediaFileUri", video))
        assertEquals(listOf(video), chosen!!.toList())
    }

    /**
     * TorvenorWorkflowSession launches TorvenorActivity with its own navigation graph and maps
     * each result to onWorkflowSuccess or onWorkflowFailure. Three runs give a page success, a
     * fragment close failure and a permissions result, recorded in that order.
     */
    @Test
    fun workflowSessionMapsThePageResults() {
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).create()
        val activity = controller.get()
        val session = TorvenorWorkflowSession()
        // Calling start before init throws TorvenorException with INIT_NOT_CALLED instead of
        // calling a listener. Reaching the next line means nothing was thrown, so the test fails.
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
        // The order matches startGateway: init while the activity is only created, then start
        // after resume. Here start also takes a third argument.
        session.init(activity, TorvenorConfig())
        controller.start().resume()
        session.start("DID2", "user", "TOKEN")
        val launched = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(TorvenorActivity::class.java.name, launched.component!!.className)
        assertEquals("DID2", launched.getStringExtra("document_id"))
        // The workflow launch asks for the offer-letter navigation graph by resource id. The
        // default 0 would show up if the extra were missing.
        assertEquals(`in`.torvenor.sdk.kyc.R.navigation.nav_offer_letter, launched.getIntExtra("navigation_graph", 0))

        val workflow = Robolectric.buildActivity(TorvenorActivity::class.java, launched).setup()
        idle()
        sdkBridge(workflow).onGatewayEventSuccess("{\"status\":\"signed\"}")
        idle(2)
        // Each run's result is delivered by hand, so its response is added at the next index: this
        // one is index 0.
        shadowOf(activity).receiveResult(launched, shadowOf(workflow.get()).resultCode, shadowOf(workflow.get()).resultIntent)

        session.start("DID3", "user")
        val again = shadowOf(activity).nextStartedActivityForResult.intent
        val failing = Robolectric.buildActivity(TorvenorActivity::class.java, again).setup()
        idle()
        // close is called directly with code 1003, error code 1003 and a failing URL, which become
        // code, errorCode and failingUrl of responses[1].
        fragment(failing).close(1003, "declined", 1003, "https://ext.gateway.example/failed")
        idle()
        shadowOf(activity).receiveResult(again, shadowOf(failing.get()).resultCode, shadowOf(failing.get()).resultIntent)

        session.start("DID2", "user")
        // The third run builds no gateway. The host gets result code 1002 with a permissions
        // string, which becomes a failure whose errorCode is 1002.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, 1002, Intent().putExtra("permissions", "{android.permission.CAMERA=false}"))
        assertTrue(responses[0].first)
        assertEquals("{\"status\":\"signed\"}", responses[0].second.message)
        assertEquals("DID2", responses[0].second.documentId)
        assertEquals(listOf(false, 1003, 1003, "https://ext.gateway.example/failed"),
            responses[1].let { listOf(it.first, it.second.code, it.second.errorCode, it.second.failingUrl) })
        assertEquals(false, responses[2].first)
        assertEquals("{android.permission.CAMERA=false}", responses[2].second.permissions)
        assertEquals(1002, responses[2].second.errorCode)
    }

    /**
     * The ML camera module sees the camera permission denied. Its result passes through the
     * gateway, which finishes with TORVENOR_PERMISSIONS_REQUIRED and the permissions string.
     */
    @Test
    fun deniedCameraPermissionInTheMlModuleClosesTheGatewayWithThePermissions() {
        // There is no register call here; instead the provider's onCreate runs directly before the
        // gateway starts.
        KycMlCameraProvider().onCreate()
        val gateway = startGateway()
        // startKycCamera with KYC_ML returns true, so the next file chooser goes to the camera
        // module.
        assertTrue(sdkBridge(gateway).startKycCamera("{\"type\":\"face\"}", "KYC_ML"))
        // The chooser asks for images with capture enabled.
        fragment(gateway).onShowFileChooser(ValueCallback { }, object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = true
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        })
        val launched = shadowOf(gateway.get()).nextStartedActivityForResult.intent
        // The camera activity starts another activity when set up. That activity is answered below
        // as cancelled, with CAMERA false.
        val camera = Robolectric.buildActivity(MlCameraActivity::class.java, launched).setup().get()
        idle()
        shadowOf(camera).receiveResult(shadowOf(camera).nextStartedActivity, Activity.RESULT_CANCELED,
            Intent().putExtra("permissions", "{android.permission.CAMERA=false}"))
        idle()
        // The camera's result code and intent are forwarded to the gateway as the answer to its
        // launch. The following idle lets the gateway close.
        shadowOf(gateway.get()).receiveResult(launched, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
        idle()
        returnToHost(gateway)
        val failure = failures.single()
        assertEquals(TorvenorErrorCode.TORVENOR_PERMISSIONS_REQUIRED.errorCode, failure.errorCode)
        assertEquals("{android.permission.CAMERA=false}", failure.permissions)
    }

    /**
     * CAMERA is granted first, and the request names the WebView's video-capture resource and
     * RECORD_AUDIO. Only RECORD_AUDIO is asked of the system, and the result map still holds
     * CAMERA=true, so video capture is checked as CAMERA.
     */
    @Test
    fun permissionsActivityReturnsTheGrantedMap() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val intent = Intent(app, PermissionsActivity::class.java)
            .putExtra("permissions", arrayOf("android.webkit.resource.VIDEO_CAPTURE", Manifest.permission.RECORD_AUDIO))
        val activity = Robolectric.buildActivity(PermissionsActivity::class.java, intent).setup().get()
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())

        // -1 is PackageManager.PERMISSION_DENIED. Any denial gives RESULT_CANCELED, with false for
        // that permission in the map.
        activity.onRequestPermissionsResult(101, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(-1))
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        // The extra is a map's text form such as {a=true, b=false}. Parsing it back into a map
        // makes the check independent of entry order.
        assertEquals(
            mapOf(Manifest.permission.CAMERA to "true", Manifest.permission.RECORD_AUDIO to "false"),
            shadowOf(activity).resultIntent.getStringExtra("permissions")!!.trim('{', '}').split(", ").associate { it.substringBefore('=') to it.substringAfter('=') }
        )
    }

    // --- The page's load, errors, windows, downloads and permission requests, as the WebView reports them ---

    private fun web(gateway: ActivityController<TorvenorActivity>) = fragment(gateway).binding!!.webView
    private fun errorPage(gateway: ActivityController<TorvenorActivity>) = fragment(gateway).binding!!.errorLayout

    /** The WebView's report of a failed main-frame load. */
    private fun loadFails(gateway: ActivityController<TorvenorActivity>, url: String, code: Int, description: String) {
        // Only the URL and isForMainFrame vary what the gateway sees here; the other fields are
        // fixed.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = code
            override fun getDescription() = description
        }
        // Calls the client the fragment set on the WebView directly, as the WebView would on a
        // failed load.
        shadowOf(web(gateway)).webViewClient.onReceivedError(web(gateway), request, error)
    }

    /**
     * With no load callbacks the page never finishes, so 40 seconds later the timeout shows the
     * error page and hides the WebView.
     */
    @Test
    fun pageLoadTimeoutShowsTheErrorPageWhoseRetryReloadsTheGateway() {
        val gateway = startGateway()
        val gatewayUrl = shadowOf(web(gateway)).lastLoadedUrl
        idle(40)
        assertEquals(View.VISIBLE, errorPage(gateway).errorContainer.visibility)
        assertEquals("Connection timed out", errorPage(gateway).errorHeading.text.toString())
        assertEquals("ERR_CONNECTION_TIMED_OUT", errorPage(gateway).errorDescription.text.toString())
        assertEquals(View.GONE, web(gateway).visibility)

        // From here the WebView reports each load's start and finish.
        shadowOf(web(gateway)).performSuccessfulPageLoadClientCallbacks()
        // Retry loads about:blank rather than the gateway URL; the automatic callbacks set above
        // carry the reload on from there.
        errorPage(gateway).retryButton.performClick()
        idle()
        // Retry loads about:blank, whose start loads the gateway again; the loaded page stops the timeout.
        assertEquals(gatewayUrl, shadowOf(web(gateway)).lastLoadedUrl)
        assertEquals(View.GONE, errorPage(gateway).errorContainer.visibility)
        // 41 seconds is past the 40 used above, so the error page would be back by now if the
        // finished load had not stopped the timeout.
        idle(41)
        assertEquals(View.GONE, errorPage(gateway).errorContainer.visibility)
    }

    /**
     * An error while the gateway URL loads retries it: about:blank loads after a delay, and its
     * start loads the gateway again. An error on any other URL shows the error page, whose
     * description drops the net:: prefix, e.g. net::ERR_NAME_NOT_RESOLVED shows as
     * ERR_NAME_NOT_RESOLVED.
     */
    @Test
    fun loginLoadErrorsRetryOtherErrorsShowTheErrorPageThatSwipeRefreshReloads() {
        val gateway = startGateway()
        val gatewayUrl = shadowOf(web(gateway)).lastLoadedUrl
        loadFails(gateway, gatewayUrl, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED")
        idle(2)
        assertEquals("about:blank", shadowOf(web(gateway)).lastLoadedUrl)
        // No automatic callbacks are set in this test, so onPageStarted for about:blank is called
        // by hand to trigger the reload.
        shadowOf(web(gateway)).webViewClient.onPageStarted(web(gateway), "about:blank", null)
        idle()
        assertEquals(gatewayUrl, shadowOf(web(gateway)).lastLoadedUrl)

        loadFails(gateway, "https://ext.gateway.example/gateway/kyc/DID1", WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED")
        idle(2)
        assertEquals(View.VISIBLE, errorPage(gateway).errorContainer.visibility)
        assertEquals("No internet connection", errorPage(gateway).errorHeading.text.toString())
        assertEquals("ERR_NAME_NOT_RESOLVED", errorPage(gateway).errorDescription.text.toString())

        // The user pulls the page down.
        val swipe = fragment(gateway).binding!!.swipeRefreshLayout
        // The swipe layout is enabled while the error page shows, so a pull can refresh it.
        assertTrue(swipe.isEnabled)
        val t = SystemClock.uptimeMillis()
        // Down at y 10, moves to 300 and 900, up at 900: a downward drag of 890 pixels at the same
        // x.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 300f, MotionEvent.ACTION_MOVE to 900f, MotionEvent.ACTION_UP to 900f))
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100f, y, 0))
        assertTrue(swipe.isRefreshing)
        // The spinner's animation hands the refresh to the listener when it ends; Robolectric draws
        // nothing, so no animation ends: the listener that the fragment set is called here.
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        idle()
        // A refresh reloads through about:blank, like retry, and hides the error page.
        assertEquals("about:blank", shadowOf(web(gateway)).lastLoadedUrl)
        assertEquals(View.GONE, errorPage(gateway).errorContainer.visibility)
    }

    /**
     * The gateway registers a network callback. Losing a network keeps the error page, and a newly
     * available network reloads through about:blank.
     */
    @Test
    fun networkReturnReloadsTheErrorPage() {
        val gateway = startGateway()
        idle(40)
        assertEquals(View.VISIBLE, errorPage(gateway).errorContainer.visibility)
        val connectivity = gateway.get().getSystemService(android.net.ConnectivityManager::class.java)
        // single() fails unless the gateway registered exactly one callback.
        val watch = shadowOf(connectivity).networkCallbacks.single()
        watch.onLost(ShadowNetwork.newInstance(1))
        idle()
        assertEquals(View.VISIBLE, errorPage(gateway).errorContainer.visibility)
        watch.onAvailable(ShadowNetwork.newInstance(2))
        idle()
        assertEquals("about:blank", shadowOf(web(gateway)).lastLoadedUrl)
        assertEquals(View.GONE, errorPage(gateway).errorContainer.visibility)
    }

    /**
     * onCreateWindow puts a new WebView into popupContainer and shows a loading message. Back
     * removes the popup without the cancel dialog, and the popup's onCloseWindow removes it too.
     * When the hit test points at an anchor, no popup is made and the link opens with ACTION_VIEW.
     */
    @Test
    fun windowsThatThePageOpensShowAsPopupUntilBackOrCloseAndLinksOpenOutside() {
        val gateway = startGateway()
        val popups = fragment(gateway).binding!!.popupContainer
        fun openWindow(): WebView.WebViewTransport {
            val transport = web(gateway).WebViewTransport()
            // Not a dialog and started by a user gesture. The message carries the transport that
            // receives the popup WebView.
            shadowOf(web(gateway)).webChromeClient.onCreateWindow(web(gateway), false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport))
            idle()
            return transport
        }
        val transport = openWindow()
        assertEquals(1, popups.childCount)
        assertTrue(transport.webView === popups.getChildAt(0))
        assertEquals("Opening the page…", fragment(gateway).binding!!.loadingMessageText.text.toString())
        assertEquals(View.VISIBLE, fragment(gateway).binding!!.loadingLayout.visibility)
        gateway.get().onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(0, popups.childCount)
        // No dialog was shown: back closed the popup instead of asking to cancel the session.
        assertEquals(null, ShadowDialog.getLatestDialog())
        // The popup's own script closes it.
        val popup = openWindow().webView
        shadowOf(popup).webChromeClient.onCloseWindow(popup)
        assertEquals(0, popups.childCount)

        // An anchor hit test makes the next window request open its link outside the app.
        shadowOf(web(gateway)).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://bank.example/terms"))
        openWindow()
        assertEquals(0, popups.childCount)
        val opened = shadowOf(gateway.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://bank.example/terms", opened.dataString)
    }

    /**
     * A data: URL download is decoded from base64 and written to the document the user picks
     * through ACTION_CREATE_DOCUMENT. The suggested title starts with FILE_.
     */
    @Test
    fun dataUrlDownloadIsSavedWhereTheUserChooses() {
        val gateway = startGateway()
        val pdf = "%PDF-1.4 made".toByteArray()
        shadowOf(web(gateway)).downloadListener.onDownloadStart(
            "data:application/pdf;base64," + java.util.Base64.getEncoder().encodeToString(pdf), null, null, "application/pdf", pdf.size.toLong())
        val save = shadowOf(gateway.get()).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.action)
        assertEquals("application/pdf", save.type)
        assertTrue(save.getStringExtra(Intent.EXTRA_TITLE)!!.startsWith("FILE_"))

        val chosen = java.io.File.createTempFile("saved", ".pdf")
        // The chosen document is a real temporary file, so the bytes written to it can be read
        // back and compared.
        shadowOf(gateway.get()).receiveResult(save, Activity.RESULT_OK, Intent().setData(Uri.fromFile(chosen)))
        assertEquals(String(pdf), chosen.readText())
    }

    @Test
    fun geolocationAndMediaRequestsAreAnsweredThroughPermissionsActivity() {
        val gateway = startGateway()
        val chrome = shadowOf(web(gateway)).webChromeClient
        val answers = ArrayList<Boolean>()
        val geo = GeolocationPermissions.Callback { origin, allow, _ -> assertEquals("https://ext.gateway.example", origin); answers.add(allow) }
        // The loop runs twice, first cancelled and then OK, so the callback answers false and then
        // true.
        for (granted in listOf(Activity.RESULT_CANCELED, Activity.RESULT_OK)) {
            chrome.onGeolocationPermissionsShowPrompt("https://ext.gateway.example", geo)
            val ask = shadowOf(gateway.get()).nextStartedActivityForResult.intent
            assertEquals(PermissionsActivity::class.java.name, ask.component!!.className)
            assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), ask.getStringArrayExtra("permissions")!!.toList())
            shadowOf(gateway.get()).receiveResult(ask, granted, Intent())
            idle()
        }
        assertEquals(listOf(false, true), answers)

        // The page asks for the camera: PermissionsActivity finds it granted.
        shadowOf(gateway.get().application).grantPermissions(Manifest.permission.CAMERA)
        var granted: Array<String>? = null
        chrome.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse("https://ext.gateway.example")
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() { granted = emptyArray() }
        })
        // PermissionsActivity is built from the gateway's own intent, and its result is passed
        // back to the gateway unchanged.
        val ask = shadowOf(gateway.get()).nextStartedActivityForResult.intent
        val permissions = Robolectric.buildActivity(PermissionsActivity::class.java, ask).setup().get()
        assertEquals("{android.permission.CAMERA=true}", shadowOf(permissions).resultIntent.getStringExtra("permissions"))
        shadowOf(gateway.get()).receiveResult(ask, shadowOf(permissions).resultCode, shadowOf(permissions).resultIntent)
        // CAMERA=true leads to the page's requested resource being granted exactly as asked.
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted!!.toList())
    }

    /**
     * With location granted but the location settings check failing, PermissionsActivity finishes
     * cancelled with LocationSettings=false in its map. A camera denial with the rationale flag
     * set shows a dialog, whose deny button closes it and reports CAMERA=false.
     */
    @Test
    @Config(shadows = [LocationSettingsUnavailable::class])
    fun permissionsActivityAnswersUnchangeableLocationSettingsAndClosesTheRationaleOnDeny() {
        val app = RuntimeEnvironment.getApplication()
        // Each call builds a new PermissionsActivity that asks for one permission.
        fun ask(permission: String) = Robolectric.buildActivity(PermissionsActivity::class.java, Intent().putExtra("permissions", arrayOf(permission))).setup().get()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val location = ask(Manifest.permission.ACCESS_FINE_LOCATION)
        idle()
        assertTrue(location.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(location).resultCode)
        assertTrue(shadowOf(location).resultIntent.getStringExtra("permissions")!!.contains("LocationSettings=false"))

        // With the rationale flag set for CAMERA, the denied result below shows a rationale
        // dialog.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        val camera = ask(Manifest.permission.CAMERA)
        camera.onRequestPermissionsResult(101, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        val rationale = ShadowDialog.getLatestDialog()
        rationale.findViewById<View>(com.torvenor.torvenor_permissions.R.id.deny_button)!!.performClick()
        assertEquals(false, rationale.isShowing)
        assertEquals("{android.permission.CAMERA=false}", shadowOf(camera).resultIntent.getStringExtra("permissions"))
    }

    // --- The other calls of the page's androidSdkListener bridge ---

    @Test
    fun kycFailureAndEsignEventsEndTheSessionWithTheirFields() {
        // kycEventFailure parses its code to 1005 and closes within one second; sendESignEvent
        // closes within three. startGateway builds a new host for the second run, and the lists
        // keep filling, so single() proves each run gave one result of its kind.
        var gateway = startGateway()
        assertTrue(sdkBridge(gateway).kycEventFailure("1005", "face mismatch", "KYC"))
        idle(1)
        assertTrue(gateway.get().isFinishing)
        returnToHost(gateway)
        assertEquals(1005, failures.single().errorCode)
        assertEquals("face mismatch", failures.single().message)

        gateway = startGateway()
        assertTrue(sdkBridge(gateway).sendESignEvent("TX9", "DID1", "signed"))
        idle(3)
        assertTrue(gateway.get().isFinishing)
        returnToHost(gateway)
        // The ESIGN event's three arguments come back as txnId, documentId and message, in that
        // order.
        assertEquals(listOf("TX9", "DID1", "signed"), successes.single().let { listOf(it.txnId, it.documentId, it.message) })
    }

    /**
     * startKycCamera returns false for an unregistered module name. With KYC_NATIVE it keeps the
     * camera JSON, and the next file chooser launches that module with the JSON in the
     * cameraObject extra.
     */
    @Test
    fun startKycCameraPicksTheModuleAndCameraObjectOfTheNextChooser() {
        register(ModuleType.KYC_ML)
        register(ModuleType.KYC_NATIVE)
        val gateway = startGateway()
        assertEquals(false, sdkBridge(gateway).startKycCamera("{}", "NO_SUCH_MODULE"))
        assertTrue(sdkBridge(gateway).startKycCamera("{\"side\":\"front\"}", "KYC_NATIVE"))
        fragment(gateway).onShowFileChooser(ValueCallback { }, null)
        val launched = shadowOf(gateway.get()).nextStartedActivityForResult.intent
        assertEquals("KYC_NATIVE", launched.action)
        assertEquals("{\"side\":\"front\"}", launched.getStringExtra("cameraObject"))
    }

    /**
     * openUpiIntent launches ESIGN_MANDATE with the package name and intent URL in extraInputs.
     * The upiFailureObj in the module's result reaches the page through
     * getUpiFailureFromMobileSDK.
     */
    @Test
    fun openUpiIntentLaunchesTheMandateModuleWhoseFailureReachesThePage() {
        register(ModuleType.ESIGN_MANDATE)
        val gateway = startGateway()
        assertTrue(sdkBridge(gateway).openUpiIntent("com.phonepe.app", "upi://mandate?pa=shop@bank"))
        val launched = shadowOf(gateway.get()).nextStartedActivityForResult.intent
        assertEquals("ESIGN_MANDATE", launched.action)
        assertEquals(mapOf("packageName" to "com.phonepe.app", "intentUrl" to "upi://mandate?pa=shop@bank"), launched.getSerializableExtra("extraInputs"))

        shadowOf(gateway.get()).receiveResult(launched, Activity.RESULT_OK, Intent().putExtra("module", "ESIGN_MANDATE").putExtra("upiFailureObj", "{\"status\":\"FAILED\"}"))
        idle()
        assertEquals("javascript:getUpiFailureFromMobileSDK({\"status\":\"FAILED\"})", shadowOf(web(gateway)).lastLoadedUrl)
    }

    @Test
    fun externalLinksOpenOutsideButTheOfflineKycSiteDoesNot() {
        val gateway = startGateway()
        // Drops whatever the gateway started during setup, so nextStartedActivity sees only what
        // openExternalLink starts.
        shadowOf(gateway.get()).clearNextStartedActivities()
        assertTrue(sdkBridge(gateway).openExternalLink("https://bank.example/faq"))
        assertEquals("https://bank.example/faq", shadowOf(gateway.get()).nextStartedActivity.dataString)
        // The offline eKYC address returns false and starts nothing.
        assertEquals(false, sdkBridge(gateway).openExternalLink("https://myaadhaar.example/Offline-eKYC"))
        assertEquals(null, shadowOf(gateway.get()).nextStartedActivity)
    }

    /**
     * Two apps are installed, one with an ACTION_VIEW filter for the upi scheme and one for notes.
     * getInstalledApps for a upi link lists only the first, as JSON with package name, label,
     * version name and version code.
     */
    @Test
    fun getInstalledAppsListsTheAppsThatOpenTheLink() {
        val pm = shadowOf(org.robolectric.RuntimeEnvironment.getApplication().packageManager)
        for ((name, scheme) in listOf("com.phonepe.app" to "upi", "com.example.notes" to "notes")) {
            pm.installPackage(PackageInfo().apply {
                packageName = name; versionName = "5.1"; longVersionCode = 51
                // The label is the package name without its first segment, which is the appName
                // the JSON must carry.
                applicationInfo = ApplicationInfo().apply { packageName = name; nonLocalizedLabel = name.substringAfter('.') }
            })
            val activity = ComponentName(name, "$name.Open")
            pm.addActivityIfNotPresent(activity)
            pm.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme(scheme) })
        }
        val gateway = startGateway()
        val apps = JSONArray(sdkBridge(gateway).getInstalledApps("upi://pay?pa=shop@bank"))
        assertEquals(1, apps.length())
        val app = apps.getJSONObject(0)
        assertEquals(listOf("com.phonepe.app", "phonepe.app", "5.1", 51L), listOf(app.get("packageName"), app.get("appName"), app.get("versionName"), app.getLong("versionCode")))
    }
}
