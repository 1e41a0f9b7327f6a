/*
 * parseUriOrNull: the name the link code uses for uri.toUri.
 */
package app.net

import app.routing.Url
import uri.toUri

fun String.parseUriOrNull(): Url? = toUri()
