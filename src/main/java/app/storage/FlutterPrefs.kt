/*
 * Reads values stored in shared_preferences format, from the Flutter file or, for source 1, the
 * appid file. Every read goes through getRaw, which adds the `flutter.` prefix; typed getters then
 * cast or decode the raw value and return null on any mismatch. String lists come in two encodings
 * marked by prefixes: JSON and Base64 Java serialization. Writes go through applyConfig, using one
 * PrefsEditor and one editor per call.
 */
package app.storage

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException

/**
 * Thin wrapper around Flutter `shared_preferences` on Android.
 *
 * Flutter stores values under the `flutter.` prefix.
 */
internal class FlutterPrefs(context: Context, source: Int) {
    @JvmField
    val prefs: SharedPreferences

    init {
        when (source) {
            1 -> {
                // Firebase Messaging prefs; cleared once if they were restored without the no-backup marker file.
                val sharedPreferences = context.getSharedPreferences(
                    "com.google.android.gms.appid",
                    Context.MODE_PRIVATE,
                )
                prefs = sharedPreferences
                val file = File(context.noBackupFilesDir, "com.google.android.gms.appid-no-backup")
                // createNewFile succeeds only while the marker is absent, so the clear runs at
                // most once until the no-backup directory loses the file.
                if (!file.exists()) {
                    try {
                        if (file.createNewFile()) {
                            val empty = synchronized(this) {
                                sharedPreferences.all.isEmpty()
                            }
                            if (!empty) {
                                Log.i("FirebaseMessaging", "App restored, clearing state")
                                synchronized(this) {
                                    // commit writes synchronously, so the state is cleared before
                                    // the constructor returns.
                                    sharedPreferences.edit().clear().commit()
                                }
                            }
                        }
                    } catch (e: IOException) {
                        // An IOException leaves prefs untouched and is only logged, and only when
                        // debug logging is enabled.
                        if (Log.isLoggable("FirebaseMessaging", Log.DEBUG)) {
                            Log.d("FirebaseMessaging", "Error creating file in no backup dir: " + e.message)
                        }
                    }
                }
            }

            else -> {
                prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            }
        }
    }

    /**
     * Reads a string; null if it is missing, not a string, or an encoded value.
     * @param key plain key (no `flutter.` prefix).
     */
    fun getString(key: String): String? {
        val raw = getRaw(key)

        // Values starting with either marker prefix are encoded rather than plain text, so they
        // yield null.
        val value = (raw as? String)?.takeIf { value ->
            !value.startsWith("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu") &&
                !value.startsWith("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBEb3VibGUu")
        } ?: return null

        return value
    }

    fun getStringList(key: String): List<String>? {
        // Absent keys and non-string values return null.
        val persisted = getRaw(key) as? String ?: return null

        when {
            // The "!" form must be tested first, because its prefix also matches the branch below.
            persisted.startsWith("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu!") -> {
                // Index 41 skips the 40-character prefix and the "!".
                val payload = persisted.substring(41)
                return runCatching {
                    val json = JSONArray(payload)
                    buildList(json.length()) {
                        for (index in 0 until json.length()) {
                            // Any non-string element, such as a number in the JSON array, makes
                            // the whole result null; malformed JSON does the same through
                            // runCatching.
                            add(json.get(index) as? String ?: return@runCatching null)
                        }
                    }
                }.getOrNull()
            }

            // The prefix without "!" marks Base64 of a serialized ArrayList.
            persisted.startsWith("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu") -> {
                val payload = persisted.substring(40)

                // Base64 of a Java-serialized list; classes are checked against an allow-list.
                return runCatching {
                    // Payloads longer than 4,194,304 characters are refused before decoding.
                    if (payload.length > 4 * 1024 * 1024) return@runCatching null
                    val raw = Base64.decode(payload, Base64.DEFAULT)
                    // mode 0 limits the stream to ArrayList and String.
                    AllowListObjectInputStream(ByteArrayInputStream(raw), mode = 0).use { input ->
                        val list = input.readObject() as? ArrayList<*> ?: return null
                        buildList<String>(list.size) {
                            list.forEach { element -> add(element as? String ?: return null) }
                        }
                    }
                }.getOrNull()
            }

            else -> return null
        }
    }

    /** Raw read; the `flutter.` prefix is added here. */
    fun getRaw(key: String): Any? {
        val all = prefs.all
        return all["flutter.$key"]
    }

    /** Returns the stored keys that start with `flutter.`, without that prefix. */
    fun getKeys(): LinkedHashSet<String> = prefs.all.keys
        .filter { key -> key.startsWith("flutter.") }
        .mapTo(LinkedHashSet()) { key -> key.removePrefix("flutter.") }

    /**
     * A stored Int widens, so 7 gives 7L; any other type, including a Double, gives null.
     */
    fun getLong(key: String): Long? = when (val raw = getRaw(key)) {
        is Long -> raw
        is Int -> raw.toLong()
        else -> null
    }

    fun getBool(key: String): Boolean? = getRaw(key) as? Boolean

    /**
     * Parses each entry of the `subscriptionDataList` string list as JSON, skipping invalid entries.
     */
    fun getSubscriptions(): ArrayList<JSONObject> {
        // A missing or unreadable list yields an empty ArrayList, and entries that fail JSONObject
        // parsing are dropped, so the result may be shorter than the stored list.
        return getStringList("subscriptionDataList").orEmpty()
            .mapNotNullTo(ArrayList()) { raw ->
                runCatching {
                    JSONObject(raw)
                }.getOrNull()
            }
    }

    /**
     * Applies several writes through one editor.
     */
    fun applyConfig(config: PrefsEditor.() -> Unit) {
        val editor = prefs.edit()
        // config runs with PrefsEditor as its receiver; apply then saves all its writes together,
        // updating memory at once and disk in the background.
        PrefsEditor(editor).apply(config)
        editor.apply()
    }

    /**
     * For example, joinKeyValue("a", "b") returns "a|T|b|*".
     */
    companion object {
        /** Joins a key and a value as `key|T|value|*`. */
        @JvmStatic
        fun joinKeyValue(key: String, value: String): String = "$key|T|$value|*"
    }
}
