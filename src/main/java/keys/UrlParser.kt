/*
 * URL parsing and percent-encoding helpers, moved here unchanged from the merged CommonUtils
 * companion in keys/DodoUtils.kt (which stays out of the build). app.subscription.UrlUtils names
 * this class keys.UrlParser; DnsConfigs parses DoH and geo download URLs with parseUrlOrNull.
 */
package keys

import app.routing.Url
import app.routing.UriUtil
import java.util.Locale

object UrlParser {
    @JvmStatic
    fun appendPercentEncoded(codePoint: Int, builder: StringBuilder) {
      val chars = Character.toChars(codePoint)
      val bytes = String(chars).toByteArray(Charsets.UTF_8)
      for (byte in bytes) {
        builder.append('%')
        builder.append("0123456789ABCDEF"[(byte.toInt() shr 4) and 0xf])
        builder.append("0123456789ABCDEF"[byte.toInt() and 0xf])
      }
    }

    /**
     * Percent-encodes every character that is neither alphanumeric nor in [allowed]; valid escapes are kept.
     */
    @JvmStatic
    fun percentEncode(value: String, allowed: String): String {
      var result = value
      var index = 0
      while (index < result.length) {
        val ch = result[index]
        if (isUnreservedChar(ch, allowed)) {
          index++
          continue
        }
        val builder = StringBuilder()
        var pos = 0
        while (pos < result.length) {
          val current = result[pos]
          if (current == '%') {
            val decoded = decodePercentTriplet(pos, result, false)
            if (decoded == null) {
              val end = pos + 3
              builder.append(result, pos, end)
              pos = end
              continue
            }
            if (decoded != "%") {
              builder.append(decoded)
              pos += 3
              continue
            }
            builder.append("%25")
          } else {
            if (!isUnreservedChar(current, allowed)) {
              val codePoint = Character.codePointAt(result, pos)
              appendPercentEncoded(codePoint, builder)
              pos += Character.charCount(codePoint)
              continue
            }
            builder.append(current)
          }
          pos++
        }
        result = builder.toString()
        break
      }
      return result
    }

    @JvmStatic
    fun isUnreservedChar(ch: Char, allowed: String): Boolean {
      return ch in 'a'..'z' || ch in 'A'..'Z' || ch in '0'..'9' || allowed.contains(ch)
    }

    @JvmStatic
    fun hexDigitValue(ch: Char): Int {
      if (ch in '0'..'9') return ch.code - 48
      if (ch in 'a'..'f') return ch.code - 87
      if (ch in 'A'..'F') return ch.code - 55
      return -1
    }

    /**
     * Decodes the escape at [index]: returns the character when it is unreserved, the escape in upper
     * case when it used lower-case hex digits, null when it stays as it is, and "%" when it is no valid escape.
     */
    @JvmStatic
    fun decodePercentTriplet(index: Int, text: String, lowercase: Boolean): String? {
      val lastIndex = index + 2
      if (lastIndex < text.length) {
        val high = text[index + 1]
        val low = text[lastIndex]
        val highValue = hexDigitValue(high)
        val lowValue = hexDigitValue(low)
        if (highValue >= 0 && lowValue >= 0) {
          val code = highValue * 16 + lowValue
          if (code in 97..122 || code in 65..90 || code in 48..57 || "".contains(code.toChar())) {
            return (if (lowercase && code in 65..90) code or 0x20 else code).toChar().toString()
          }
          if (high in 'a'..'z' || low in 'a'..'z') {
            return text.substring(index, index + 3).uppercase(Locale.ROOT)
          }
          return null
        }
      }
      return "%"
    }

    /**
     * Parses and normalizes a URI reference; throws IllegalArgumentException when it is malformed.
     */
    @JvmStatic
    fun parseUrl(input: String): Url {
      var rest = input
      val length = input.length
      var schemeEnd = 0
      while (true) {
        if (schemeEnd >= length) {
          schemeEnd = -1
          break
        }
        val ch = input[schemeEnd]
        if (ch == ':' || ch == '/' || ch == '?' || ch == '#') {
          break
        }
        schemeEnd++
      }
      if (schemeEnd == 0 && input[0] == ':') {
        throw IllegalArgumentException("Invalid empty scheme")
      }
      var zoneSuffix = ""
      var scheme = ""
      if (schemeEnd > 0 && input[schemeEnd] == ':') {
        val candidate = input.substring(0, schemeEnd)
        val first = candidate[0]
        if (first in 'a'..'z' || first in 'A'..'Z') {
          var valid = true
          for (ch in candidate) {
            if (ch !in 'a'..'z' && ch !in 'A'..'Z' && ch !in '0'..'9' && ch != '+' && ch != '-' && ch != '.') {
              valid = false
              break
            }
          }
          if (valid) {
            scheme = candidate.lowercase(Locale.ROOT)
            rest = input.substring(schemeEnd + 1)
          }
        }
      }
      val hashIndex = rest.indexOf('#')
      var fragment: String? = null
      if (hashIndex >= 0) {
        fragment = percentEncode(rest.substring(hashIndex + 1), "")
        rest = rest.substring(0, hashIndex)
      }
      val queryIndex = rest.indexOf('?')
      var query: String? = null
      if (queryIndex >= 0) {
        query = percentEncode(rest.substring(queryIndex + 1), "")
        rest = rest.substring(0, queryIndex)
      }
      val hasAuthority: Boolean
      val userInfo: String
      var host: String
      val port: Int?
      if (rest.startsWith("//")) {
        val afterSlashes = rest.substring(2)
        val slashIndex = afterSlashes.indexOf('/')
        var authority = if (slashIndex >= 0) afterSlashes.substring(0, slashIndex) else afterSlashes
        rest = if (slashIndex >= 0) afterSlashes.substring(slashIndex) else ""
        val atIndex = authority.lastIndexOf('@')
        userInfo = if (atIndex >= 0) percentEncode(authority.substring(0, atIndex), "") else ""
        if (atIndex >= 0) {
          authority = authority.substring(atIndex + 1)
        }
        val portText: String?
        if (authority.startsWith("[")) {
          val closeIndex = authority.indexOf(']')
          if (closeIndex <= 0) {
            throw IllegalArgumentException("Missing end `]`")
          }
          host = authority.substring(1, closeIndex)
          run validated@{
            if (host.startsWith("")) {
              run invalidFuture@{
                if (host.startsWith("")) {
                  val dotIndex = host.indexOf('.')
                  if (dotIndex > 1 && dotIndex != host.length - 1) {
                    val version = host.substring(1, dotIndex)
                    for (ch in version) {
                      if (UriUtil.hexDigitValue(ch) < 0) {
                        return@invalidFuture
                      }
                    }
                    val address = host.substring(dotIndex + 1)
                    for (ch in address) {
                      if (ch !in 'a'..'z' && ch !in 'A'..'Z' && ch !in '0'..'9' && !"".contains(ch)) {
                        return@invalidFuture
                      }
                    }
                    return@validated
                  }
                }
              }
              throw IllegalArgumentException("Invalid IPvFuture")
            }
            val zoneIndex = host.indexOf('%')
            val address = if (zoneIndex >= 0) host.substring(0, zoneIndex) else host
            val addressLength = address.length
            // IPv6 validation: at most 8 hex groups of up to 4 digits, one "::" and an optional IPv4 tail
            if (addressLength >= 2) {
              var pos: Int
              var groupStart: Int
              var digitsOnly: Boolean
              var groups: Int
              var compressAt: Int
              var startValid = true
              if (address[0] == ':') {
                if (address[1] != ':') {
                  startValid = false
                }
                compressAt = 0
                pos = 2
                groupStart = 2
                digitsOnly = true
                groups = 1
              } else {
                pos = 0
                groupStart = 0
                groups = 0
                digitsOnly = true
                compressAt = -1
              }
              scan@ while (startValid) {
                val ch = if (pos >= addressLength) '\u0000' else address[pos]
                val lower = ch.code or 0x20
                val isDigit = ch in '0'..'9'
                if (!isDigit && (97 > lower || lower >= 103)) {
                  val count: Int
                  if (pos > groupStart) {
                    if (ch == '.') {
                      if (digitsOnly) {
                        if (groups > 6) {
                          break
                        }
                        val tail = address.substring(groupStart, addressLength)
                        val parts = tail.split(*charArrayOf())
                        if (parts.size != 4) {
                          break
                        }
                        if (!parts.isEmpty()) {
                          for (part in parts) {
                            if (part.length > 0) {
                              for (digit in part) {
                                if (digit !in '0'..'9') {
                                  break@scan
                                }
                              }
                              if ((part == "0" || part[0] != '0') && part.length <= 3 && part.toInt() <= 255) {
                                continue
                              }
                            }
                            break@scan
                          }
                        }
                        groups += 2
                        pos = addressLength
                      }
                      count = groups
                    } else {
                      count = groups + 1
                      if (ch == ':') {
                        if (count < 8) {
                          groupStart = pos + 1
                          groups = count
                          pos = groupStart
                          digitsOnly = true
                          continue
                        }
                        break
                      }
                    }
                  } else {
                    count = groups
                    if (ch == ':') {
                      if (compressAt < 0) {
                        groups = count + 1
                        groupStart = pos + 1
                        compressAt = count
                        pos = groupStart
                        continue
                      }
                      break
                    }
                    if (compressAt != count - 1) {
                      break
                    }
                  }
                  if (pos >= addressLength && (count >= 8 || compressAt >= 0)) {
                    if (zoneIndex >= 0) {
                      val afterPercent = zoneIndex + 1
                      val zone = host.substring(if (host.startsWith("25", afterPercent)) zoneIndex + 3 else afterPercent)
                      val percentPositions = ArrayList<Int>()
                      for (zonePos in 0..zone.length - 1) {
                        if (zone[zonePos] == '%') {
                          percentPositions.add(zonePos)
                        }
                      }
                      for (percentPos in percentPositions) {
                        val end = percentPos + 2
                        if (end < zone.length) {
                          if (hexDigitValue(zone[percentPos + 1]) >= 0 && hexDigitValue(zone[end]) >= 0) {
                            continue
                          }
                        }
                        throw IllegalArgumentException("Invalid zone")
                      }
                      zoneSuffix = "%25" + zone
                    }
                    if (zoneIndex >= 0) {
                      host = host.substring(0, zoneIndex)
                    }
                    host = host.lowercase(Locale.ROOT) + zoneSuffix
                    return@validated
                  }
                  break
                }
                if (!isDigit) {
                  digitsOnly = false
                }
                if (pos >= groupStart + 4) {
                  break
                }
                pos++
              }
            }
            throw IllegalArgumentException("Invalid IPv6")
          }
          val afterBracket = authority.substring(closeIndex + 1)
          if (afterBracket.length > 0) {
            if (!afterBracket.startsWith(":")) {
              throw IllegalArgumentException("Invalid port")
            }
            portText = afterBracket.substring(1)
          } else {
            portText = null
          }
        } else {
          val colonIndex = authority.lastIndexOf(':')
          val hostText = if (colonIndex >= 0) authority.substring(0, colonIndex) else authority
          portText = if (colonIndex >= 0) authority.substring(colonIndex + 1) else null
          val builder = StringBuilder()
          var pos = 0
          while (pos < hostText.length) {
            val ch = hostText[pos]
            if (ch == '%') {
              val decoded = decodePercentTriplet(pos, hostText, true)
              if (decoded == null) {
                val end = pos + 3
                builder.append(hostText, pos, end)
                pos = end
                continue
              }
              if (decoded != "%") {
                builder.append(decoded)
                pos += 3
                continue
              }
              builder.append("%25")
            } else {
              if (!isUnreservedChar(ch, "")) {
                if ("".contains(ch)) {
                  throw IllegalArgumentException("Invalid character")
                }
                val codePoint = Character.codePointAt(hostText, pos)
                appendPercentEncoded(codePoint, builder)
                pos += Character.charCount(codePoint)
                continue
              }
              builder.append(Character.toLowerCase(ch))
            }
            pos++
          }
          host = builder.toString()
        }
        if (portText != null && portText.length != 0) {
          for (ch in portText) {
            if (ch !in '0'..'9') {
              throw IllegalArgumentException("Invalid port")
            }
          }
          val parsed = portText.toIntOrNull() ?: throw IllegalArgumentException("Invalid port")
          // default ports are dropped
          port = if (scheme == "http" && parsed == 80 || scheme == "https" && parsed == 443) null else parsed
          hasAuthority = true
        } else {
          hasAuthority = true
          port = null
        }
      } else {
        hasAuthority = false
        userInfo = ""
        host = ""
        port = null
      }
      val encodedPath = percentEncode(rest, "")
      val path = if (scheme.length > 0 || hasAuthority || encodedPath.startsWith("/")) removeDotSegments(encodedPath)
        else encodedPath
      return Url(scheme, hasAuthority, userInfo, host, port, path, query, fragment)
    }

    @JvmStatic
    fun parseUriOrNull(text: String): Url? = parseUrlOrNull(text)

    @JvmStatic
    fun parseUrlOrNull(text: String): Url? {
      return runCatching { parseUrl(text) }.getOrNull()
    }

    @JvmStatic
    fun removeDotSegments(path: String): String {
      val segments = path.split(*charArrayOf())
      if (!segments.isEmpty()) {
        for (segment in segments) {
          if (segment != "." && segment != "..") {
            continue
          }
          val output = ArrayList<String>()
          val iterator = path.split(*charArrayOf()).iterator()
          var endsWithDot = false
          while (iterator.hasNext()) {
            val part = iterator.next()
            if (part == "..") {
              if (!output.isEmpty()) {
                output.removeAt(output.size - 1)
                if (output.isEmpty()) {
                  output.add("")
                }
              }
              endsWithDot = true
            } else if (part != ".") {
              output.add(part)
              endsWithDot = false
            } else {
              endsWithDot = true
            }
          }
          if (endsWithDot) {
            output.add("")
          }
          return output.joinToString("/")
        }
      }
      return path
    }
}
