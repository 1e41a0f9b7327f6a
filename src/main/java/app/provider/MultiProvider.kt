/*
 * Builds one of many app values or side effects on demand, with the constructor's kind choosing
 * the branch each time the object is invoked as a function. Branches cover build and device
 * metadata, triggers for push sync and expiry scheduling, a shared geo catalog, a label for the
 * current network type, cache and no-backup directories, a bundled JSON asset, a device identifier
 * and the current language option. Kind 2 wraps a new kind-3 instance and hands it to an executor,
 * so that sync runs off the caller's thread. The only state shared across calls is
 * GeoCatalog.instance, which kind 6 fills once under a lock.
 */
package app.provider

import actions2.ExpiryNotificationScheduler
import actions2.PushSyncManager
import actions2.RemoteNotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import app.dodo.dalnetro.geo.parseGeoCatalog
import app.dodo.dalnetro.settings.LanguageSettings
import dev.cydenor.flutter_v2ray_client.v2ray.core.V2rayCoreManager
import app.diagnostics.DiagnosticMetadata
import app.log.NetworkHelper
import app.network.NetworkMonitor
import org.json.JSONObject
import ping2.GeoCatalog
import app.storage.DeviceIdentifier
import text.matchesPattern
import java.io.File

/**
 * Any kind outside 0 to 13 falls through to the current language option's value, so an unexpected
 * kind still returns a value instead of failing.
 */
class MultiProvider(
    val context: Context,
    val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? =
        when (kind) {
        0 -> V2rayCoreManager.c(context)

        1 -> {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // Report "unknown" when the model is empty, too long or holds unexpected characters
            val trimmedModel = Build.MODEL.orEmpty().trim()
            // The model is kept only if it passes both the length and the pattern check; "Pixel 7"
            // is kept, while an empty or whitespace-only model fails the length check and becomes
            // "unknown".
            val deviceModel =
                if (trimmedModel.length in 1..64 &&
                    matchesPattern("[A-Za-z0-9][A-Za-z0-9 ._()+-]{0,63}", trimmedModel)
                ) {
                    trimmedModel
                } else {
                    "unknown"
                }
            // Only digits and dots are kept, and at most 12 characters, so "13 beta" becomes "13"
            // and a release with no digits becomes "unknown".
            val osVersion = Build.VERSION.RELEASE.orEmpty()
                .filter { character -> character.isDigit() || character == '.' }
                .take(12)
                .ifEmpty { "unknown" }
            // A null versionName throws NameNotFoundException, so a missing version name fails the
            // same way as a missing package.
            DiagnosticMetadata(
                packageInfo.versionName ?: throw PackageManager.NameNotFoundException(),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // longVersionCode exists from API 28 (P); older releases widen the deprecated
                    // int versionCode to Long.
                    packageInfo.longVersionCode
                } else {
                    @Suppress("DEPRECATION")
                    packageInfo.versionCode.toLong()
                },
                buildString {
                    // For example, this produces "Android 14 (API 34)".
                    append("Android ")
                    append(osVersion)
                    append(" (API ")
                    append(Build.VERSION.SDK_INT)
                    append(")")
                },
                deviceModel
            )
        }

        // The value of this branch is whatever execute returns, not the sync result; the kind-3
        // sync runs later on the executor's thread.
        2 -> MultiProvider(context, 3).let { syncTask ->
            RemoteNotificationManager.executor.execute { syncTask() }
        }

        // Kind 3 passes the application context, while kind 5 passes the caller's context
        // unchanged.
        3 -> PushSyncManager.syncAll(context.applicationContext)

        4 -> {
            // Expiry notifications are always scheduled first; the sync that follows runs only
            // when NetworkHelper is initialized.
            ExpiryNotificationScheduler.scheduleAllExpiries(ExpiryNotificationScheduler.loadExpiries(context))
            if (NetworkHelper.initialized) {
                PushSyncManager.syncAll(context.applicationContext)
            }
            // Needed because an if without else cannot be the branch's value.
            Unit
        }

        5 -> PushSyncManager.syncAll(context)

        // Shared catalog, built once from the bundled xray assets under a lock
        6 -> GeoCatalog.instance ?: synchronized(GeoCatalog) {
            // The second check inside the lock means only the first thread reads and parses the
            // three assets; threads that were waiting on the lock get the stored instance.
            GeoCatalog.instance ?: run {
                val catalogJson = context.assets.open("xray/android-geodata-catalog.json")
                    .bufferedReader().use { reader -> reader.readText() }
                val geositeTagsJson = context.assets.open("xray/android-geosite-tags.json")
                    .bufferedReader().use { reader -> reader.readText() }
                val geoipTagsJson = context.assets.open("xray/android-geoip-tags.json")
                    .bufferedReader().use { reader -> reader.readText() }
                val (first, second) = parseGeoCatalog(catalogJson)
                GeoCatalog(
                    first,
                    second,
                    GeoCatalog.parseTags(geositeTagsJson),
                    GeoCatalog.parseTags(geoipTagsJson)
                ).also { GeoCatalog.instance = it }
            }
        }

        // Any exception while reading network state, or a missing ConnectivityManager, yields
        // "network-offline".
        7 -> runCatching {
            context.getSystemService(ConnectivityManager::class.java)
                ?.let { connectivityManager ->
                    // Prefer validated networks, then ethernet, then wifi
                    val activeNetwork = NetworkMonitor.getValidatedNetworks(connectivityManager)
                        .maxByOrNull { (_, networkCapabilities) ->
                            var score = 0
                            // Scores add up: validated ethernet is 6, validated wifi 5,
                            // unvalidated ethernet 2, so a validated wifi beats an unvalidated
                            // ethernet; an empty list gives null, and on a tie the first network
                            // found is kept.
                            if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                                score += 4
                            }
                            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                                score += 2
                            }
                            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                                score += 1
                            }
                            score
                        }
                    val capabilities = activeNetwork?.second
                    // Labels come from the chosen network's transport, checked ethernet, then
                    // wifi, then cellular; any other transport is reported as offline.
                    when {
                        capabilities == null -> "network-offline"
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "network-wired"
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "network-wifi"
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "network-mobile"
                        else -> "network-offline"
                    }
                } ?: "network-offline"
        }.getOrDefault("network-offline")

        // Unlike kind 1, values here are not length-limited or pattern-checked, and a missing
        // version name becomes an empty string instead of throwing.
        8 -> context.applicationContext.let { appContext ->
            val packageInfo = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
            val osVersion = Build.VERSION.RELEASE.orEmpty().filter { character ->
                character.isDigit() || character == '.'
            }

            mapOf(
                "platform" to "android",
                "deviceModel" to Build.MODEL.orEmpty().trim(),
                "osVersion" to osVersion,
                "version" to packageInfo.versionName.orEmpty(),
                "build" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    packageInfo.longVersionCode.toString()
                } else {
                    @Suppress("DEPRECATION")
                    packageInfo.versionCode.toString()
                }
            )
        }

        // Only the File path is built; nothing here creates the directory.
        9 -> File(context.applicationContext.cacheDir, "provider-content-v1")

        10 -> context.cacheDir

        11 -> context.getNoBackupFilesDir()

        // The asset is read as UTF-8 and parsed whole; malformed JSON throws out of invoke.
        12 -> JSONObject(
            context.applicationContext.assets.open("crypto/subscription-crypto-keys.private.json")
                .bufferedReader(Charsets.UTF_8).use { reader ->
                    reader.readText()
                }
        )

        13 -> DeviceIdentifier.getOrCreateId(context)

        else -> LanguageSettings.getCurrentOption(context).value
    }
}
