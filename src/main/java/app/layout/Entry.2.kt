/*
 * Records one cache entry's timestamps, byte and pixel sizes, and optional etag and last-modified
 * values.
 */
package app.layout

data class CacheEntry3(
  val storedAt: Long,
  val checkedAt: Long,
  val lastUsed: Long,
  val bytes: Int,
  val pixels: Int,
  val etag: String?,
  val lastModified: String?
)
