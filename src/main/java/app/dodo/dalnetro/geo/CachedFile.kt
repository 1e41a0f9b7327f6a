/*
 * Holds a file URL with optional size in bytes and save time in milliseconds.
 */
package app.dodo.dalnetro.geo

data class CachedFile(
    val url: String,
    val sizeBytes: Long?,
    val savedAtMillis: Long?,
) {
    override fun toString(): String = "File(url=$url, sizeBytes=$sizeBytes, savedAtMillis=$savedAtMillis)"
}
