/*
 * Writes values into a SharedPreferences editor under the `flutter.` key prefix that FlutterPrefs
 * reads; nothing is saved until the caller applies or commits the editor.
 */
package app.storage

import android.content.SharedPreferences
import org.json.JSONArray

internal class PrefsEditor(@JvmField val editor: SharedPreferences.Editor) {

    fun remove(key: String) {
        editor.remove("flutter.$key")
    }

    fun putString(key: String, value: String?) {
        val flutterKey = "flutter.$key"
        // A null value removes the key instead of storing null.
        if (value == null) {
            editor.remove(flutterKey)
        } else {
            editor.putString(flutterKey, value)
        }
    }

    fun putBool(key: String, value: Boolean) {
        editor.putBoolean("flutter.$key", value)
    }

    /**
     * Value comes before key here, unlike the other setters.
     */
    fun putLong(value: Long, key: String) {
        editor.putLong("flutter.$key", value)
    }

    fun putStringList(key: String, values: List<String>) {
        val json = JSONArray(values)
        // The marker prefix, then "!", then the JSON array: the form the first branch of
        // FlutterPrefs.getStringList parses back.
        editor.putString("flutter.$key", "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu!" + json)
    }
}
