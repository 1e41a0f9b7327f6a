/*
 * URL helpers the geo checks call (ConnectionChecker, ConnectionTracker): parseUriOrNull gives the
 * parsed Url of a text, or null when it does not parse.
 */
package keys

import app.net.parseUriOrNull
import app.routing.Url

object UrlUtils {
    fun parseUriOrNull(text: String): Url? = text.parseUriOrNull()
}

// the name ProxiedHttpClient calls the same helper by
typealias UriUtils = UrlUtils
