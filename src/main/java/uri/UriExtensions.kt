/*
 * String helpers that app.routing.Url uses to resolve references: toUri parses a URI reference into
 * a Url (null when malformed), normalizePath removes "." and ".." segments. Both go through
 * keys.UrlParser.
 */
package uri

import app.routing.Url
import keys.UrlParser

fun String.toUri(): Url? = UrlParser.parseUrlOrNull(this)

fun String.normalizePath(): String = UrlParser.removeDotSegments(this)
