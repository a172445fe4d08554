/*
 * Forwards every static call to one IOneSignal implementation, taken from
 * com.onesignal.OneSignal.services the first time any member is used. Initialization, login,
 * consent and all manager getters share that lazily resolved instance, so loading this object does
 * not touch the services.
 */
package app.notify

import android.content.Context
import com.onesignal.IOneSignal
import com.onesignal.common.services.IServiceProvider
import com.onesignal.debug.IDebugManager
import com.onesignal.inAppMessages.IInAppMessagesManager
import com.onesignal.session.ISessionManager
import com.onesignal.user.IUserManager

/**
 * Static entry point of the SDK. Every call is forwarded to an implementation that is
 * created lazily on first use.
 */
internal object OneSignalSdk {
    /**
     * The cast runs on first access and throws ClassCastException if services is not an
     * IOneSignal; a failed initializer is retried on the next access.
     */
    private val serviceLazy: Lazy<IOneSignal> = lazy { com.onesignal.OneSignal.services as IOneSignal }
    private val services: IOneSignal by serviceLazy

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
        // Throws ClassCastException unless the same instance also implements IServiceProvider.
        return services as IServiceProvider
    }

    @JvmStatic
    val debug: IDebugManager
        get() = services.debug

    @JvmStatic
    val inAppMessages: IInAppMessagesManager
        get() = services.inAppMessages

    @JvmStatic
    val location: com.onesignal.location.ILocationManager
        get() = services.location

    @JvmStatic
    val notifications: com.onesignal.notifications.INotificationsManager
        get() = services.notifications

    @JvmStatic
    val session: ISessionManager
        get() = services.session

    @JvmStatic
    val user: IUserManager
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
        // Written straight to the implementation; nothing is cached here.
        services.consentGiven = consentGiven
    }

    @JvmStatic
    fun setConsentRequired(consentRequired: Boolean) {
        services.consentRequired = consentRequired
    }
}
