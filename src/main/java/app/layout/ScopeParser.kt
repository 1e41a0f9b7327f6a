/*
 * Reads the provider scope of an analytics projection row ({"providerId", "host"}, as
 * PublicContentClient.buildRowKey reads it): a map with exactly those two keys, a well-formed
 * provider id and a bare host, else null. Written from its callers (validateProjection).
 */
package app.layout

object ScopeParser {
    fun parse(value: Any?): Pair<String, String>? {
        val scope = value as? Map<*, *> ?: return null
        val providerId = scope["providerId"]
        val host = scope["host"]
        if (scope.size != 2 || !ProviderValidation.isValidId(providerId) || host !is String || !PublicContentClient.isValidHost(host)) return null
        return providerId as String to host
    }
}
