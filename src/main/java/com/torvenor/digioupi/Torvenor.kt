package com.torvenor.digioupi

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.annotation.Keep
import com.torvenor.digioupi.ui.TorvenorPaymentActivity
import nav.NavGraph
import upi.createBearerToken

/**
 * Class to integrate with Torvenor APIs and its services, like Mandate, Reverse penny drop.
 * It uses a builder pattern to initialize the request and start the same
 *
 * @sample <pre>
 * fun mandate(activity: ComponentActivity) {
 *         try {
 *             val torvenor = Torvenor.Builder()
 *                 .setId("YOUR_NACH_ID")
 *                 .setLogo("YOUR_LOGO_ENCODED")
 *                 .clientKeys("CLIENT_ID", "CLIENT_SECRET")
 *                 .environment(TorvenorEnvironment.PRODUCTION)
 *                 .serviceType(TorvenorService.MANDATE)
 *                 .build()
 *
 *             torvenor.start(activity)
 *
 *         } catch (e: IllegalStateException) {
 *             println(e)
 *         }
 *     }
 * </pre>
 *
 * @param builder    Takes user initiated request object with various parameters
 */

@Keep
class Torvenor private constructor(builder: Builder) {
    private val SDK_VERSION = "1.0.0"
    private val nachId: String? = builder.nachId
    private val environment: TorvenorEnvironment? = builder.environment
    private val logo: String? = builder.logo
    private val fontFamily: Int? = builder.fontFamily
    private val service: TorvenorService? = builder.service
    /**
     * The constructor is private, so build() is the only way in, and validate() has already
     * rejected a null or blank id or secret. toString() therefore never turns a null into the text
     * "null" here.
     */
    private val clientKeys: String =
        createBearerToken(builder.clientId.toString(), builder.clientSecret.toString())
    private val baseUrl: String
    private var navigation: Int = 0

    /**
     * Picks the base URL and the navigation flow for the chosen service.
     */

    init {
        // Any environment other than PRODUCTION, such as SANDBOX, selects the ext host on port
        // 444. Null cannot reach this point after validate().
        baseUrl = if (builder.environment == TorvenorEnvironment.PRODUCTION) {
            "https://api.torvenor.in/"
        } else {
            "https://ext.torvenor.in:444/"
        }

        // For any other service, navigation stays 0.
        when (service) {
            TorvenorService.MANDATE -> navigation = NavGraph.mandate
            TorvenorService.REVERSE_PENNY_DROP -> navigation = NavGraph.reversePennyDrop
            else -> {}
        }
    }

    /**
     * @param activity : Pass the calling Activity.
     * Internally it builds the intent and call the SDK activity to initiate transaction.
     */

    fun start(activity: ComponentActivity) {

        val intent = Intent(activity, TorvenorPaymentActivity::class.java)

        intent.putExtra("nach_id", nachId)
        intent.putExtra("logo", logo)
        intent.putExtra("baseUrl", baseUrl)
        intent.putExtra("environment", environment)
        intent.putExtra("clientKeys", clientKeys)
        intent.putExtra("aar_version", SDK_VERSION)
        intent.putExtra("font", fontFamily)
        intent.putExtra("navigation", navigation)
        activity.startActivity(intent)
    }

    /**
     *  Data Model for the supplied request
     *   @see TorvenorEnvironment
     */

    @Keep
    class Builder {
        internal var nachId: String? = null
        internal var logo: String? = null
        internal var environment: TorvenorEnvironment? = null
        internal var fontFamily: Int? = null
        /**
         * MANDATE is the default, so serviceType() is optional. Environment has no default and
         * must be set before build().
         */
        internal var service: TorvenorService? = TorvenorService.MANDATE
        internal var clientId: String? = null
        internal var clientSecret: String? = null

        /**
         * @param id: the NACH id of the request.
         */

        fun setId(id: String) = apply { this.nachId = id }

        /**
         *  Sets the NACH id of the request.
         */

        fun nachId(nachId: String) = apply {
            setId(nachId)
        }

        /**
         *  This parameter is Optional.
         *  @param : Logo passed on to the payment screen.
         */

        fun setLogo(logo: String) = apply {
            this.logo = logo
        }

        /**
         *  Pass the required environment either SANDBOX or PRODUCTION
         *   @see TorvenorEnvironment.SANDBOX
         *   @see TorvenorEnvironment.PRODUCTION
         */

        fun environment(environment: TorvenorEnvironment) =
            apply {
                this.environment = environment
            }


        /**
         *  Pass the client Id and secret; they are combined into the client keys.
         */

        fun clientKeys(clientId: String, clientSecret: String) = apply {
            this.clientId = clientId
            this.clientSecret = clientSecret
        }

        /**
         *  Pass the service type from the list
         *  @see     MANDATE,
         *  @see     REVERSE_PENNY_DROP
         */

        fun serviceType(serviceType: TorvenorService) = apply {
            this.service = serviceType
        }

        /**
         * The checks run in this order and the first failure wins. Each throws
         * IllegalStateException through error() or check(), so a missing secret is reported before
         * a missing client id.
         */
        private fun validate() {
            val nachId = this.nachId ?: error("Must call setId() before build")
            check(nachId.isNotBlank()) { "Id should be valid" }
            val clientSecret =
                this.clientSecret ?: error("Must call clientKeys() before build")
            check(clientSecret.isNotBlank()) { "clientSecret must be valid" }
            val clientId = this.clientId ?: error("Must call clientKeys() before build")
            check(clientId.isNotBlank()) { "clientId must be valid" }
            check(environment != null) { "Must call environment() before build" }
        }

        /**
         *  Leads into the validate() checker before supplying the information forward.
         */

        fun build(): Torvenor {
            // Validation must run first because the constructor reads the builder fields and
            // combines the keys without checking them again.
            validate()
            return Torvenor(this)
        }
    }
}
