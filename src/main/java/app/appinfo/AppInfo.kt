package app.appinfo

import org.json.JSONArray
import org.json.JSONObject

/**
 * An installed app that can open a link, as the page lists them; equal by package name.
 */
class AppInfo {
    private var pkg: String? = null
    private var name: String? = null
    private var version: String? = null
    private var code: Long? = null

    fun setPackageName(packageName: String) { pkg = packageName }
    fun setAppName(appName: String) { name = appName }
    fun setVersionName(versionName: String) { version = versionName }
    fun setVersionCode(versionCode: Long?) { code = versionCode }

    fun toJson(): JSONObject = JSONObject()
        .put("packageName", pkg)
        .put("appName", name)
        .put("versionName", version)
        .put("versionCode", code)

    override fun equals(other: Any?): Boolean = other is AppInfo && other.pkg == pkg
    override fun hashCode(): Int = pkg.hashCode()

    companion object
}

/** The UPI apps that a mandate link is also offered to. */
val AppInfo.Companion.upiPackages: List<String>
    get() = listOf(
        "com.google.android.apps.nbu.paisa.user",
        "com.phonepe.app",
        "net.one97.paytm",
        "in.org.npci.upiapp",
        "in.amazon.mShop.android.shopping"
    )

fun toJson(apps: Collection<AppInfo>): JSONArray = JSONArray().apply { apps.forEach { put(it.toJson()) } }
