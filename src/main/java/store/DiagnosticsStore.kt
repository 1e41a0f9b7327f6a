/*
 * Written from DiagnosticsManager's calls: where the diagnostics enrollment keeps its one JSON
 * state document and its deletion marker (absent, false while a deletion is pending on the server,
 * true while the local wipe runs). Both live in the app's "diagnostics" preferences file.
 */
package store

import android.content.Context

class DiagnosticsStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("diagnostics", Context.MODE_PRIVATE)

    fun readState(): String? = prefs.getString("state", null)

    fun writeState(raw: String) {
        if (!prefs.edit().putString("state", raw).commit()) throw IllegalStateException("diagnostics_storage")
    }

    fun readDeletionMarker(): Boolean? = if (prefs.contains("deletion")) prefs.getBoolean("deletion", false) else null

    fun writeDeletionMarker(value: Boolean) {
        if (!prefs.edit().putBoolean("deletion", value).commit()) throw IllegalStateException("diagnostics_storage")
    }

    fun clearDeletionMarker() {
        if (!prefs.edit().remove("deletion").commit()) throw IllegalStateException("diagnostics_storage")
    }
}
