/*
 * Holds a pushed subscription import offer; importHost returns an empty string when the URL fails
 * to parse or has no host.
 */
package actions2

import java.net.URI

data class ProviderOffer(
    val importUrl: String,
    val providerName: String?,
    val messageId: String
) {
    fun importHost(): String =
        try { URI(importUrl).host ?: "" } catch (t: Throwable) { "" }
}
