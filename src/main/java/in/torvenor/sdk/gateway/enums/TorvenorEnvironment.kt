package `in`.torvenor.sdk.gateway.enums

/**
 * The gateway's environments are the UPI SDK's: one enum under both names.
 */
typealias TorvenorEnvironment = com.torvenor.digioupi.TorvenorEnvironment

/**
 * The UPI services that a session can run: one enum under both names.
 */
typealias TorvenorService = com.torvenor.digioupi.TorvenorService
