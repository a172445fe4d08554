package app.notify

import android.content.Context
import com.onesignal.IOneSignal as ServiceProvider
import com.onesignal.common.services.IServiceProvider
import com.onesignal.debug.IDebugManager as DebugManager
import com.onesignal.inAppMessages.IInAppMessagesManager as TaldeZoManager
import com.onesignal.session.ISessionManager as SessionManager
import com.onesignal.user.IUserManager as UserManager

/**
 * Static entry point of the SDK. Every call is forwarded to an implementation that is
 * created lazily on first use.
 */
internal object OneSignalSdk {
    /**
     * The implementation is only built the first time a member reads services, so loading this
     * object alone creates nothing.
     */
    private val serviceLazy: Lazy<ServiceProvider> = lazy { com.onesignal.OneSignal.services as ServiceProvider }
    private val services: ServiceProvider by serviceLazy

    @JvmStatic
    fun init(context: Context, appId: String) {
        services.initWithContext(context, appId)
    }

    @JvmStatic
    fun initWithoutId(context: Context) = services.initWithContext(context, null)

    /**
     * Exposes the implementation as a service provider.
     */
    fun getServiceProvider(): IServiceProvider {
        // This cast throws ClassCastException if the implementation does not also implement
        // IServiceProvider.
        return services as IServiceProvider
    }

    @JvmStatic
    val debug: DebugManager
        get() = services.debug

    @JvmStatic
    val taldeZo: TaldeZoManager
        get() = services.inAppMessages

    @JvmStatic
    val location: com.onesignal.location.ILocationManager
        get() = services.location

    @JvmStatic
    val notifications: com.onesignal.notifications.INotificationsManager
        get() = services.notifications

    @JvmStatic
    val session: SessionManager
        get() = services.session

    @JvmStatic
    val user: UserManager
        get() = services.user

    @JvmStatic
    val isInitialized: Boolean
        get() = services.isInitialized

    @JvmStatic
    fun login(externalId: String) = services.login(externalId)

    @JvmStatic
    fun logout() = services.logout()

    @JvmStatic
    fun setConsentGiven(consentGiven: Boolean) {
        services.consentGiven = consentGiven
    }

    @JvmStatic
    fun setConsentRequired(consentRequired: Boolean) {
        services.consentRequired = consentRequired
    }
}
