/*
 * Adapts the app's shared preferences to KeyValueStore, storing every value as a string.
 */
package app.layout

import app.storage.FlutterPrefs
import app.storage.PrefsEditor

/** Key-value store backed by the app's shared preferences. */
internal class PreferenceStore(val prefs: FlutterPrefs) : KeyValueStore {
  override fun get(key: String): String? = prefs.getString(key)
  override fun put(key: String, value: String?) {
    val editor = prefs.prefs.edit()
    val prefsEditor = PrefsEditor(editor)
    // A null value removes the key; apply() commits the change to memory at once and writes to
    // disk asynchronously.
    if (value == null) prefsEditor.remove(key) else prefsEditor.putString(key, value)
    editor.apply()
  }
}
