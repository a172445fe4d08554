/*
 * Kotlin top-level wrappers, each forwarding its arguments unchanged to UpiUtilsKt. @file:JvmName
 * makes Java see them as static methods of UpiUtils.
 */
@file:JvmName("UpiUtils")

package upi

import android.content.Context

// The Kotlin names under which the SDK calls the helpers of UpiUtilsKt.
fun createUpiEvents(name: String, data: String?) = UpiUtilsKt.createEvent(name, data)

fun createBearerToken(clientId: String, clientSecret: String): String = UpiUtilsKt.createBearerToken(clientId, clientSecret)

fun createResponse(crashReport: String, message: String, statusCode: Int) = UpiUtilsKt.createResponse(crashReport, message, statusCode)

/**
 * An extension form: "x".formatDate() passes "x" as the argument.
 */
fun String.formatDate(): String = UpiUtilsKt.formatDate(this)

fun getAppIcon(context: Context, packageName: String?) = UpiUtilsKt.getAppIcon(context, packageName)

fun getAppLabel(packageName: String, context: Context): String = UpiUtilsKt.getAppLabel(packageName, context)

fun isPackageInstalled(packageName: String, context: Context) = UpiUtilsKt.isPackageInstalled(packageName, context)
