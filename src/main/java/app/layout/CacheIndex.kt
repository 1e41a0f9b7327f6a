/*
 * Keeps cache entries in a mutable map keyed by string, evicts entries until the count and byte
 * caps hold, and serializes the index to JSON. trimExcept and toJson work on the same entries map,
 * so trimming before serializing keeps removed keys out of the written index.
 */
package app.layout

import app.subscription.SubscriptionProfiles.Companion.appendJson

// In-memory index of cache entries by key.
class CacheIndex(
  entries: Map<String, CacheEntry3> = emptyMap()
) {
  /**
   * The constructor map is copied into a new mutable map, so changes here do not write back to the
   * map passed in.
   */
  val entries: MutableMap<String, CacheEntry3> = entries.toMutableMap()

  // Trim everything over the caps except possibly `keep`.
  fun trimExcept(
    keep: String? = null
  ): List<String> {
    val removed = mutableListOf<String>()

    // Over the caps means more than 32 entries or more than 8388608 total bytes, with negative
    // byte counts treated as zero.
    fun overCaps(): Boolean =
      entries.size > 32 || entries.values.sumOf { item ->
        maxOf(0, item.bytes)
      } > 8388608
    // Walks keys from the earliest storedAt to the latest and stops as soon as the caps hold; with
    // 34 entries and keep being the latest, the two earliest are removed, leaving 32. Skipping keep
    // can leave the index still over the caps when the keys run out.
    for (
    key in entries.entries
      .sortedWith(
        compareBy<Map.Entry<String, CacheEntry3>> {
          it.value.storedAt
        }
      )
      .map { it.key }
    ) {
      if (!overCaps()) break
      if (key == keep) continue
      entries.remove(key)
      removed += key
    }
    // Removed keys come back in removal order, and the list is empty when the index was already
    // within the caps.
    return removed
  }

  // JSON for the cache index, sorted by key; null fields are left out.
  fun toJson(): String {
    val builder = StringBuilder()
    // Int sizes are widened to Long, so every number written, including version 1, is a Long.
    appendJson(
      builder,
      mapOf(
        "version" to 1L,
        "entries" to entries
          .toSortedMap()
          .mapValues { item ->
            item.value.let {
              buildMap<String, Any> {
                put("storedAt", it.storedAt)
                put("checkedAt", it.checkedAt)
                put("lastUsed", it.lastUsed)
                put("bytes", it.bytes.toLong())
                put("pixels", it.pixels.toLong())
                it.etag?.let { value -> put("etag", value) }
                it.lastModified?.let { value ->
                  put(
                    "lastModified",
                    value
                  )
                }
              }
            }
          }
      )
    )
    return builder.toString()
  }
}
