/*
 * Holds a parsed URL's canonical parts and writes them back as a string, and decodes query text
 * into a multi-map of parameters. Url.parser is the one UrlParser instance used for canonicalizing
 * the query and fragment.
 */
package ping2

import app.subscription.UrlCodec
import kotlin.jvm.internal.Ref

class Url(val scheme: String, val username: String, val host: String?, val port: Int?, val path: String, val query: String?, val fragment: String?) {

    val hostAsHost: String
        get() {
            // Removes the brackets from an IPv6 host, so "[::1]" gives "::1"; a null host gives
            // "".
            return host?.let { if (it.startsWith("[")) it.substring(1, it.length - 1) else it } ?: ""
        }

    override fun toString() = buildString {
        // The scheme and ':' are always written, even when the scheme is empty.
        append(scheme)
        append(':')

        // The user info and the port are written only when there is a host.
        if (host != null) {
            append("//")

            if (username.isNotEmpty()) {
                append(username)
                append('@')
            }

            append(host)

            if (port != null) {
                append(':')
                append(port)
            }
        }

        append(path)

        if (query != null) {
            append('?')
            append(query)
        }
        if (fragment != null) {
            append('#')
            append(fragment)
        }
    }

    companion object
    {
        val parser = UrlParser()

        // Adds one parameter between queryParamStart and limit. A negative queryParamEnd means the
        // parameter has no '=', so the name maps to "". An empty parameter (start == limit) is
        // skipped. A repeated name adds to its list, and the LinkedHashMap keeps the order in
        // which names first appear.
        fun addQueryParam(queryParamStart: Ref.IntRef, queryParamEnd: Ref.IntRef, url: String, map: LinkedHashMap<String, MutableList<String?>>, limit: Int)
        {
            if (queryParamStart.element != limit)
            {
                val name: String
                val value: String
                if (queryParamEnd.element < 0)
                {
                    name = UrlCodec.percentDecode(url.substring(queryParamStart.element, limit), plusAsSpace = true)
                    value = ""
                }
                else
                {
                    name = UrlCodec.percentDecode(url.substring(queryParamStart.element, queryParamEnd.element), plusAsSpace = true)
                    // The value starts one past queryParamEnd, which skips the '=' itself.
                    value = UrlCodec.percentDecode(url.substring(queryParamEnd.element + 1, limit), plusAsSpace = true)
                }

                map.getOrPut(name) { mutableListOf() }.add(value)
            }
        }
    }
}
