/*
 * The keys PingCache accepts: the lowercase SHA-256 hex keys PingSupport makes for results and
 * targets (the same form PingSupport.isSha256Hex checks).
 */
package ping2

internal object PingCacheKeys {
    private val sha256Hex = Regex("[a-f0-9]{64}")

    fun isValid(key: Any?): Boolean = key is String && sha256Hex.matches(key)
}
