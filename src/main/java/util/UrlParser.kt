/*
 * parse: a URL text as app.routing.Url, or null (uri.toUri).
 */
package util

import app.routing.Url
import uri.toUri

object UrlParser {
    fun parse(text: String): Url? = text.toUri()
}
