/*
 * Checks an (id, provider, value) triple in one of two modes picked by kind, so one class serves
 * as different filters.
 */
package app.layout

import java.io.Serializable

class MatchPredicate(
  private val first: Serializable,
  private val second: Any?,
  private val kind: Int,
) : (String, String, String) -> Boolean {
	override fun invoke(a: String, b: String, c: String): Boolean {
		return when (kind) {
			// Keeps everything except the given id, unless it belongs to the given provider
			0 -> a != (first as String) || b == (second as String)
			else -> {
				// Passes only when an endpoint exists for a, is valid, and its fingerprint and
				// hash equal b and c.
				val r = (first as LinkedHashMap<String, AppEndpoint>)[a]
				val e = second as CacheStore
				r != null &&
					r.isValid() &&
					r.fingerprint == b &&
					r.computeHash() == c &&
					e.contains(a)
			}
		}
	}
}
