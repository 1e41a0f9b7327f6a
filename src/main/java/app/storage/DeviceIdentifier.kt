/*
 * Returns one device id shared by the Flutter prefs key device_hwid and the native local_hwid
 * mirror. When neither store holds an id, it creates one from ANDROID_ID or from random digits and
 * writes it to both stores, so later calls and the Dart side agree. The result stays cached in
 * memory for the life of the process.
 */
package app.storage

import android.content.Context
import android.provider.Settings
import app.profile.ProfileMigrator
import java.security.SecureRandom
import java.util.Locale

/**
 * Hardware id of this device.
 *
 * Priority:
 *   1. Value already persisted in Flutter prefs, if present.
 *   2. Mirrored `local_hwid`.
 *   3. ANDROID_ID (with "android-" prefix).
 *   4. Random "XXXX-XXXX-XXXX-XXXX" fallback.
 */
internal object DeviceIdentifier {
    /**
     * Id cached after the first call.
     */
    @JvmField
    @Volatile
    var cachedId: String? = null

    /**
     * Because the object is synchronized, concurrent first calls run the lookup only once; the
     * waiting caller then finds the volatile cache set.
     */
    @Synchronized
    fun getOrCreateId(context: Context): String {
        cachedId?.let { ultra -> return ultra }

        val dartPrefs = FlutterPrefs(context, 0)
        val nativeMirror = ProfileMigrator(context, 14)

        // 1. Value stored in Flutter prefs; the native mirror is updated to match.
        dartPrefs.getString("device_hwid")?.trim()?.takeIf(String::isNotEmpty)?.let { dartHwid ->
            if (nativeMirror.getString("local_hwid") != dartHwid) {
                nativeMirror.putString(key = "local_hwid", value = dartHwid)
            }
            cachedId = dartHwid
            return dartHwid
        }

        // 2. Native mirror; copied back into Flutter prefs.
        nativeMirror.getString("local_hwid")?.trim()?.takeIf(String::isNotEmpty)?.let { mirroredHwid ->
            val editor = dartPrefs.prefs.edit()
            PrefsEditor(editor).putString("device_hwid", mirroredHwid)
            editor.apply()
            cachedId = mirroredHwid
            return mirroredHwid
        }

        // 3. ANDROID_ID.
        val androidId = runCatching {
            // Any exception from the settings lookup becomes an empty id, which falls through to
            // the random one.
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()?.trim().orEmpty()

        val generated = if (androidId.isNotEmpty()) {
            "android-$androidId"
        } else {
            // 4. Random 16-hex-character id.
            generateRandomId()
        }

        // Both stores are written before returning, so the next process finds the id in step 1.
        nativeMirror.putString(key = "local_hwid", value = generated)
        val editor = dartPrefs.prefs.edit()
        PrefsEditor(editor).putString("device_hwid", generated)
        editor.apply()

        cachedId = generated
        return generated
    }

    /** Format as `XXXX-XXXX-XXXX-XXXX`. */
    @JvmStatic
    fun generateRandomId(): String {
        val rng = SecureRandom()
        return (0..3).joinToString(separator = "-") {
            // nextInt(0x10000) gives 0..65535, at most four hex digits; 0xA3 becomes "a3", then
            // "00a3", then "00A3" after uppercase.
            rng.nextInt(0x10000).toString(radix = 16).padStart(4, '0')
        }.uppercase(Locale.ROOT)
    }
}
