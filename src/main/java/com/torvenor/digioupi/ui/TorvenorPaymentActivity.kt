package com.torvenor.digioupi.ui

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.WindowInsets
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import com.torvenor.digioupi.callback.TorvenorCallback
import com.torvenor.digioupi.callback.TorvenorUpiResponse
import `in`.torvenor.sdk.gateway.enums.TorvenorEnvironment
import `in`.torvenor.sdk.gateway.enums.TorvenorService
import `in`.torvenor.sdk.gateway.enums.ModuleType
import `in`.torvenor.sdk.gateway.model.TorvenorConfig
import sdk.R
import sdk.SdkConfig
import api.ApiClient
import upi.UpiCallback
import upi.UpiViewModelFactory
import upi.createBearerToken
import upi.createResponse
import upi.createUpiEvents
import repository.ApiRepository
import databinding.ActivityPaymentBinding
import viewmodel.UpiStatusViewModel

class TorvenorPaymentActivity : AppCompatActivity(), UpiCallback {

    /**
     * Captured when the activity is constructed, before onCreate replaces it, so a crash is handed
     * on to it and onDestroy can put it back.
     */
    private val defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()

    private lateinit var viewModel: UpiStatusViewModel
    private lateinit var binding: ActivityPaymentBinding

    /**
     * The result is always RESULT_OK. The outcome is in upiResponseCode inside the "upiResponse"
     * bundle, and message is stored as its toString.
     */
    private fun finishWithResult(upiResponseCode: String, message: Any) {
        val resultBundle =
            Bundle().apply {
                putString("upiResponseCode", upiResponseCode)
                putString("message", message.toString())
                putString("module", ModuleType.UPI.toString())
            }

        val resultIntent =
            Intent().apply {
                putExtra("upiResponse", resultBundle)
            }

        setResult(RESULT_OK, resultIntent)
        finish()
    }

    private fun hideSystemBars() {
        // API 30 and above use the insets controller; older releases fall back to the deprecated
        // immersive flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.hide(WindowInsets.Type.systemBars())
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                (
                    android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                        or android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                )
        }
    }

    private fun setupNavGraph() {
        // This cast throws if nav_host is not a NavHostFragment.
        val navHost = supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment
        val navController = navHost.navController
        navController.setGraph(viewModel.navGraphId)
    }

    /**
     * Re-hides the bars on every touch, and again on resume, so bars revealed by a gesture go away
     * again.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        hideSystemBars()
        return super.dispatchTouchEvent(ev)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Report any uncaught crash back to the caller as a failure result
        Thread.setDefaultUncaughtExceptionHandler { thread, exception ->
            val stackTrace =
                try {
                    // If building the trace text fails, an empty string is reported instead.
                    val writer = java.io.StringWriter()
                    exception.printStackTrace(java.io.PrintWriter(writer))
                    writer.toString()
                } catch (e: Exception) {
                    ""
                }

            // The crash is reported through onError, which sets the failure result; the earlier
            // handler then ends the app, as a main thread that threw cannot run the finish.
            onError(createResponse(stackTrace, exception.message.toString(), 1107))
            defaultExceptionHandler?.uncaughtException(thread, exception)
        }

        // A missing or wrongly typed extra gives a null config, and every value below then falls
        // back to the builder's plain extras or its default.
        val config =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getSerializableExtra("config", TorvenorConfig::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getSerializableExtra("config") as? TorvenorConfig
            }

        val requestId = config?.requestId
        val aarVersion = config?.aarVersion ?: intent.getStringExtra("aar_version") ?: ""

        super.onCreate(savedInstanceState)
        binding = ActivityPaymentBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The config's environment, else the builder's: any other than PRODUCTION uses the sandbox
        // URL. The view models read the id as the builder's nach_id.
        if (requestId != null) intent.putExtra("nach_id", requestId)
        val environment = config?.environment ?: intent.getSerializableExtra("environment")
        val baseUrl = if (environment == TorvenorEnvironment.PRODUCTION) {
            getString(R.string.upi_base_url_production)
        } else {
            getString(R.string.upi_base_url_sandbox)
        }

        SdkConfig.setBaseUrl(baseUrl)
        // Missing credentials fall back to empty strings rather than stopping here.
        val clientId: String = config?.clientId ?: ""
        val secretKey: String = config?.clientSecret ?: ""
        val bearerToken = createBearerToken(clientId, secretKey)
        SdkConfig.setCredentials(intent.getStringExtra("clientKeys") ?: bearerToken)
        // These SdkConfig values are set before ApiClient.instance() is requested below.
        SdkConfig.setAarVersion(aarVersion)

        // ViewModel
        viewModel =
            ViewModelProvider(
                this,
                UpiViewModelFactory(ApiRepository(ApiClient.instance())),
            )[UpiStatusViewModel::class.java]

        // Navigation graph for the requested UPI service, else the builder's, 0 when none matches
        val navGraphId =
            when (config?.upiServiceMode) {
                TorvenorService.MANDATE -> R.navigation.nav_graph_mandate
                TorvenorService.REVERSE_PENNY_DROP -> R.navigation.nav_graph_reverse_penny_drop
                else -> intent.getIntExtra("navigation", 0)
            }

        // Must run before setupNavGraph, which reads viewModel.navGraphId.
        viewModel.selectNavGraph(navGraphId)

        setupNavGraph()

        TorvenorCallback.register().onEvent(
            createUpiEvents("TORVENOR_INITIATED", "UPI_PAGE"),
            this,
        )
        // Back is reported as a cancellation with an empty response, and it finishes the activity.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    val cancelData = TorvenorUpiResponse()
                    onCancelled(cancelData)
                }
            },
        )
    }

    override fun onResume() {
        super.onResume()
        hideSystemBars()
    }

    /**
     * Each callback below casts data to TorvenorUpiResponse and throws if it is anything else. This
     * one reports CANCELLED, calls onFailure and finishes.
     */
    override fun onCancelled(data: Any) {
        val event =
            createUpiEvents("CANCELLED", (data as TorvenorUpiResponse).message)
        TorvenorCallback.register().onEvent(event, this)
        TorvenorCallback.register().onFailure(data)
        finishWithResult("CANCELLED", data)
    }

    /**
     * A null status yields the text "null". This path reports PARTIAL and calls onPartial.
     */
    override fun onPartial(data: Any) {
        val event =
            createUpiEvents(
                "PARTIAL",
                (data as TorvenorUpiResponse).status?.uppercase().toString(),
            )
        TorvenorCallback.register().onEvent(event, this)
        TorvenorCallback.register().onPartial(data)
        finishWithResult("PARTIAL", data)
    }

    /**
     * This path reports COMPLETE and calls onSuccess.
     */
    override fun onComplete(data: Any) {
        val event =
            createUpiEvents(
                "COMPLETE",
                (data as TorvenorUpiResponse).status?.uppercase().toString(),
            )
        TorvenorCallback.register().onEvent(event, this)
        TorvenorCallback.register().onSuccess(data)
        finishWithResult("COMPLETE", data)
    }

    override fun onError(data: Any) {
        val event =
            createUpiEvents(
                "FAILURE",
                (data as TorvenorUpiResponse).status?.uppercase().toString(),
            )
        TorvenorCallback.register().onEvent(event, this)
        TorvenorCallback.register().onFailure(data)
        finishWithResult("FAILURE", data)
    }

    override fun onDestroy() {
        // Kept while a UPI app is in front; after destroy, crashes go to the earlier handler only.
        Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler)
        super.onDestroy()
    }
}
