/*
 * Object form of app.net.parseUriOrNull for callers that need a Url: an unparsable text throws
 * InvalidInputException.
 */
package keys

import app.net.parseUriOrNull
import app.routing.Url
import app.subscription.InvalidInputException

object UrlParser {
    fun parseUriOrNull(text: String): Url = text.parseUriOrNull() ?: throw InvalidInputException("Invalid URL")
}
