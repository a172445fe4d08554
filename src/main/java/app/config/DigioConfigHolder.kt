package app.config

import `in`.torvenor.sdk.gateway.model.TorvenorConfig

/**
 * The config of the running gateway session, stored by TorvenorActivity from its view model.
 */
object DigioConfigHolder {
    @Volatile
    var config: TorvenorConfig? = null

    fun config(): TorvenorConfig? = config
}
