/*
 * An immutable URL held as separate components. resolve parses a reference with toUri and merges
 * it against this base, and toString reassembles the parts. A reference with a scheme is returned
 * unchanged. One with an authority borrows only this scheme. Any other reference keeps this
 * authority, takes a merged path and query, and always takes the reference's fragment.
 */
package app.routing

import uri.normalizePath
import uri.toUri

class Url(
  val scheme: String,
  val hasAuthority: Boolean,
  val userInfo: String,
  val host: String,
  val port: Int?,
  val path: String,
  val query: String?,
  val fragment: String?
) {
  val hasScheme: Boolean
    get() = scheme.length > 0

  val hasPort: Boolean
    get() = port != null

  val portOrDefault: Int
    get() = port ?: when (scheme) {
      "http" -> 80
      "https" -> 443
      else -> 0
    }

  val hasQuery: Boolean
    get() = query != null

  val hasFragment: Boolean
    get() = fragment != null

  fun withoutFragment(): Url =
    Url(scheme, hasAuthority, userInfo, host, port, path, query, fragment = null)

  fun resolve(reference: String): Url? {
    val refUri = reference.toUri() ?: return null
    if (refUri.hasScheme) {
      return refUri
    }
    if (refUri.hasAuthority) {
      return (scheme + ":" + reference).toUri()
    }

    val (resolvedPath, resolvedQuery) = if (refUri.path.isEmpty()) {
      // An empty reference path, as in "#top", keeps the base path and keeps the base query unless
      // the reference has one.
      Pair(path, refUri.query ?: query)
    } else if (refUri.path.startsWith("/")) {
      Pair(refUri.path.normalizePath(), refUri.query)
    } else {
      // A relative path joins the base directory: base "/a/b/c" with "d" gives "/a/b/d" before
      // normalizePath. An empty path under an authority acts as "/".
      val base = if (hasAuthority && path.isEmpty()) {
        "/"
      } else {
        path.substring(0, path.lastIndexOf('/') + 1)
      }
      Pair((base + refUri.path).normalizePath(), refUri.query)
    }

    return Url(
      scheme = scheme,
      hasAuthority = hasAuthority,
      userInfo = userInfo,
      host = host,
      port = port,
      path = resolvedPath,
      query = resolvedQuery,
      fragment = refUri.fragment
    )
  }

  override fun toString(): String {
    val output = StringBuilder()
    if (hasScheme) {
      output.append(scheme).append(':')
    }
    if (hasAuthority) {
      output.append("//")
      if (userInfo.isNotEmpty()) {
        output.append(userInfo).append('@')
      }
      // IPv6 hosts are bracketed
      if (host.contains(':')) {
        output.append('[').append(host).append(']')
      } else {
        output.append(host)
      }
      // Only an explicit port is written, so portOrDefault never appears in the output.
      if (port != null) {
        output.append(':').append(port)
      }
    }
    output.append(path)
    if (query != null) {
      output.append('?').append(query)
    }
    if (fragment != null) {
      output.append('#').append(fragment)
    }
    return output.toString()
  }
}
