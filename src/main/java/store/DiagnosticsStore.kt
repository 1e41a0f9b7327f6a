/*
 * The diagnostics manager's store: what ProfileMigrator(context, kind) holds for kinds other than
 * 14 (that constructor called it DiagnosticsLog). One state file and one deletion-marker file in a
 * folder of the app's files dir; a state longer than maxBytes is refused. Written from
 * DiagnosticsManager's calls.
 */
package store

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.IOException

class DiagnosticsStore(context: Context, name: String, private val maxBytes: Int) {
    private val dir = File(context.filesDir, name)
    private val state = AtomicFile(File(dir, "state.json"))
    private val marker = AtomicFile(File(dir, "deletion-marker"))

    /** The stored state, or null when none was written. */
    @Synchronized
    fun readState(): String? = if (state.baseFile.exists()) state.readFully().toString(Charsets.UTF_8) else null

    @Synchronized
    fun writeState(raw: String) {
        val bytes = raw.toByteArray(Charsets.UTF_8)
        if (bytes.size > maxBytes) throw IOException("diagnostics state too large")
        write(state, bytes)
    }

    /** True or false as last written, null when there is no marker. */
    @Synchronized
    fun readDeletionMarker(): Boolean? =
        if (marker.baseFile.exists()) marker.readFully().toString(Charsets.UTF_8).toBooleanStrict() else null

    @Synchronized
    fun writeDeletionMarker(value: Boolean) = write(marker, value.toString().toByteArray(Charsets.UTF_8))

    @Synchronized
    fun clearDeletionMarker() = marker.delete()

    private fun write(file: AtomicFile, bytes: ByteArray) {
        dir.mkdirs()
        val out = file.startWrite()
        try {
            out.write(bytes)
            file.finishWrite(out)
        } catch (e: IOException) {
            file.failWrite(out)
            throw e
        }
    }
}
