/*
 * The device part of an analytics snapshot: platform, device model, Android version, app version
 * and build, the five entries PublicContentClient.validateAnalyticsMetadata checks (read as
 * app/provider/MultiProvider kind 8 reads them). Written from its callers (ChangeStore).
 */
package app.layout

import android.content.Context
import android.os.Build

class DeviceInfo(context: Context) {
    val context: Context = context.applicationContext

    fun metadata(): Map<String, Any?> {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        return mapOf(
            "platform" to "android",
            "deviceModel" to Build.MODEL.orEmpty().trim(),
            "osVersion" to Build.VERSION.RELEASE.orEmpty().filter { it.isDigit() || it == '.' },
            "version" to packageInfo.versionName.orEmpty(),
            "build" to packageInfo.longVersionCode.toString(),
        )
    }
}
