/*
 * Maps a cached name to its partial-download file and metadata file in one directory, and deletes
 * both together with the temporary metadata copy.
 */
package app.dodo.dalnetro.geo

import java.io.File

class GeoFileCache(
    val dir: File,
    val clock: () -> Long = System::currentTimeMillis,
) {
    fun metaFile(name: String) = File(dir, "$name.meta")
    fun partFile(name: String) = File(dir, "$name.part")
    fun delete(name: String) {
        partFile(name).delete()
        metaFile(name).delete()
        File(dir, "$name.meta.tmp").delete()
    }

    companion object {
        val GEO_FILES = setOf("geoip.dat", "geosite.dat")
    }
}
