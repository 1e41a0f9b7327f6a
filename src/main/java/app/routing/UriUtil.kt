/*
 * Helpers for taking URI parts apart and checking them. They cover percent-decoding into strict
 * UTF-8, hex digit values, dotted-quad IPv4 checks on a slice of an authority string, trimming and
 * removing whitespace, lenient Base64 decoding into text, and counting UTF-8 bytes. Both decoders
 * gather raw bytes and pass them to decodeUtf8, which returns null on bad input. percentDecode
 * turns that null into an exception, while decodeBase64 returns it as is. hexDigitValue is shared
 * by both decoders, and decodeBase64 uses the whitespace helpers to clean its input first.
 */
package app.routing

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

internal object UriUtil {
  /**
   * Matches a whole run of carriage returns, line feeds, commas or semicolons as one match, so
   * ",;\n" between two values splits only once.
   */
  val listSeparator = Regex("[\\r\\n,;]+")

  /**
   * The routing-link checks SubscriptionParser makes; the same as RoutingConfig.hasSchemePrefix and
   * RoutingConfig.routingUrlPattern, which is not yet in the build.
   */
  fun hasSchemePrefix(value: String?): Boolean {
    val lower = value?.let { trimWhitespace(it) }?.lowercase() ?: return false
    return lower.startsWith("happ://") || lower.startsWith("incy://") || lower.startsWith("://")
  }

  val routingLinkPattern =
    Regex("""(?:(?:dodo|dodoapp|happ|incy)|(?<![A-Za-z0-9+.\-]))://routing/(?:add|onadd|off)(?:/[A-Za-z0-9_\-+/=%]+)?""")

  /** A pasted routing line: whitespace and one pair of surrounding quotes removed. */
  fun normalizeRoutingLink(line: String): String {
    val trimmed = trimWhitespace(line)
    return if (trimmed.length >= 2 && (trimmed.first() == '"' && trimmed.last() == '"' || trimmed.first() == '\'' && trimmed.last() == '\'')) {
      trimWhitespace(trimmed.substring(1, trimmed.length - 1))
    } else {
      trimmed
    }
  }

  fun percentDecode(value: String): String {
    // Plain ASCII without escapes needs no decoding
    if (!(
      value.contains('%') ||
        value.any { it >= '\u0080' }
      )
    ) {
      return value
    }

    // Bytes are collected before decoding because one character may span several escapes: "%C3%A9"
    // gives bytes C3 A9, which decode together to é.
    val decoded = ByteArrayOutputStream()
    var i = 0
    while (i < value.length) {
      val char = value[i]
      // The early return is skipped whenever any non-ASCII character exists, so such input always
      // ends here with an exception; literal ASCII characters map to one byte each.
      if (char > '\u007f') {
        throw IllegalArgumentException("Illegal percent encoding in URI")
      }
      if (char == '%') {
        // Two hex digits must follow '%': in "a%4" at i = 1, 1 + 3 = 4 exceeds the length 3.
        if (i + 3 > value.length) {
          throw IllegalArgumentException("Truncated URI")
        }
        val high = hexDigitValue(value[i + 1])
        val low = hexDigitValue(value[i + 2])
        if (high < 0 || low < 0) {
          throw IllegalArgumentException("Invalid URL encoding")
        }
        // For "%2F", high 2 and low 15 give 2 * 16 + 15 = 47, the byte for '/'.
        decoded.write(high * 16 + low)
        i += 3
      } else {
        decoded.write(char.code)
        i += 1
      }
    }
    return decodeUtf8(decoded.toByteArray()) ?: throw IllegalArgumentException("Invalid UTF-8")
  }

  fun decodeUtf8(bytes: ByteArray): String? {
    return try {
      // REPORT makes malformed or unmappable sequences throw instead of becoming U+FFFD, so bad
      // bytes yield null.
      Charsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(bytes))
        .toString()
    } catch (e: CharacterCodingException) {
      null
    }
  }

  /**
   * Offsets map letters to 10..15: 'a' is 97 and 97 - 87 = 10, 'A' is 65 and 65 - 55 = 10. The
   * result -1 means not hex, and callers test for negatives.
   */
  fun hexDigitValue(char: Char): Int {
    return when (char) {
      in '0'..'9' -> char.code - 48
      in 'a'..'f' -> char.code - 87
      in 'A'..'F' -> char.code - 55
      else -> -1
    }
  }

  fun isIpv4(
    start: Int,
    end: Int,
    authority: String
  ): Boolean {
    var dots = 0
    var octet = 0
    var octetSet = false
    for (i in start until end) {
      val code = authority[i].code
      if (code in 48..57) {
        val next = octet * 10 + (code - 48)
        // Rejects leading zeros and values above 255
        if ((octetSet && octet == 0) || next > 255) {
          return false
        }
        // A new octet starts on its first digit, so a fifth octet fails at once.
        if (!octetSet) {
          dots += 1
          if (dots > 4) {
            return false
          }
          octetSet = true
        }
        octet = next
      } else if (code == 46 && octetSet && dots != 4) {
        octet = 0
        octetSet = false
      } else {
        return false
      }
    }
    // An empty range leaves dots at 0 and returns false.
    return dots >= 4
  }

  fun isUnicodeSpace(char: Char): Boolean {
    // '\t'..'\r' covers tab, line feed, vertical tab, form feed and carriage return. The other
    // cases are Unicode space separators, line and paragraph separators, U+0085 and U+FEFF.
    return char == ' ' ||
      char in '\t'..'\r' ||
      char == '\u0085' ||
      char == '\u00a0' ||
      char == '\u1680' ||
      char in '\u2000'..'\u200a' ||
      char == '\u2028' ||
      char == '\u2029' ||
      char == '\u202f' ||
      char == '\u205f' ||
      char == '\u3000' ||
      char == '\ufeff'
  }

  fun removeWhitespace(value: String): String {
    // U+0085 is kept here even though isUnicodeSpace counts it and trimWhitespace strips it at the
    // ends. The same instance is returned when nothing would be removed.
    if (value.none { it != '\u0085' && isUnicodeSpace(it) }) {
      return value
    }
    val builder = StringBuilder()
    for (char in value) {
      if (char == '\u0085' || !isUnicodeSpace(char)) {
        builder.append(char)
      }
    }
    return builder.toString()
  }

  fun trimWhitespace(value: String): String {
    var start = 0
    var end = value.length
    while (start < end && isUnicodeSpace(value[start])) {
      start += 1
    }
    while (end > start && isUnicodeSpace(value[end - 1])) {
      end -= 1
    }
    // All-whitespace input yields "", since end stops at start.
    return if (start == 0 && end == value.length) value else value.substring(start, end)
  }

  /**
   * Accepts both the '+' '/' and '-' '_' alphabets, percent escapes, inner whitespace and optional
   * padding. It returns null for blank input, foreign characters, bad padding, non-zero leftover
   * bits or bytes that are not UTF-8.
   */
  fun decodeBase64(value: String): String? {
    val trimmed = trimWhitespace(value)
    if (trimmed.isEmpty()) {
      return null
    }
    val normalized = removeWhitespace(trimmed)
    // Sextet values; -2 marks padding
    val values = ArrayList<Int>(normalized.length)
    var padStart = -1
    var padCount = 0
    var index = 0
    while (index < normalized.length) {
      var char = normalized[index]
      var sourceLength = 1
      // index + 2 < length requires both hex characters. A '%' in the last two places stays
      // literal and fails as outside the alphabet. "%3D" acts as '=' padding.
      if (char == '%' && index + 2 < normalized.length) {
        sourceLength = 3
        val high = hexDigitValue(normalized[index + 1])
        val low = hexDigitValue(normalized[index + 2])
        // '\uffff' marks an escape that cannot be a Base64 character
        char = if (high >= 0 && low >= 0) {
          val decoded = (high * 16 + low).toChar()
          if (decoded == '%') '\uffff' else decoded
        } else {
          '\uffff'
        }
      }
      index += sourceLength
      val code = char.code
      // Non-ASCII characters, including escapes above 0x7F such as "%FF", get -1 and end decoding.
      val sextet = if (code in 0..127) {
        when (char) {
          in 'A'..'Z' -> char - 'A'
          in 'a'..'z' -> char - 'a' + 26
          in '0'..'9' -> char - '0' + 52
          '+', '-' -> 62
          '/', '_' -> 63
          else -> -1
        }
      } else {
        -1
      }
      if (sextet >= 0) {
        values.add(sextet)
      } else if (char == '=') {
        if (padStart < 0) {
          padStart = values.size
        }
        padCount += 1
        values.add(-2)
      } else {
        return null
      }
    }
    if (padStart >= 0) {
      // Padding must close the input: "QQ==" passes with size 4, padStart 2 and padCount 2. "Q==="
      // fails with three pads, and "QQ=A" fails because a sextet follows a pad.
      if (values.size % 4 != 0 || values.size != padStart + padCount || padCount > 2) {
        return null
      }
    } else {
      val remainder = values.size % 4
      // A single leftover sextet cannot form a byte. "QQ" has remainder 2 and gets two markers,
      // matching "QQ==".
      if (remainder == 1) {
        return null
      }
      if (remainder > 1) {
        repeat(4 - remainder) {
          values.add(-2)
        }
      }
    }
    val output = ByteArrayOutputStream(values.size / 4 * 3)
    var offset = 0
    while (offset < values.size) {
      val first = values[offset]
      val second = values[offset + 1]
      val third = values[offset + 2]
      val fourth = values[offset + 3]
      if (first == -2 || second == -2) {
        return null
      }
      if (third == -2) {
        // A one-byte group uses only the top 4 bits of the second sextet. "QQ==" gives 16 shl 2 or
        // 16 shr 4 = 65, that is 'A', while "QR==" leaves bit 1 set and is rejected.
        if (fourth != -2 || (second and 15) != 0) {
          return null
        }
        output.write((first shl 2) or (second shr 4))
      } else if (fourth == -2) {
        // A two-byte group must leave the low 2 bits of the third sextet unused.
        if ((third and 3) != 0) {
          return null
        }
        output.write((first shl 2) or (second shr 4))
        output.write(((second and 15) shl 4) or (third shr 2))
      } else {
        // Four sextets carry 24 bits, which split into three bytes.
        output.write((first shl 2) or (second shr 4))
        output.write(((second and 15) shl 4) or (third shr 2))
        output.write(((third and 3) shl 6) or fourth)
      }
      offset += 4
    }
    return decodeUtf8(output.toByteArray())
  }

  /**
   * Counts the UTF-8 byte length without encoding. A surrogate pair counts 4 and consumes both
   * chars, while a lone surrogate counts 3: "aé€😀" gives 1 + 2 + 3 + 4 = 10.
   */
  fun utf8Length(value: String): Int {
    var length = 0
    var index = 0
    while (index < value.length) {
      val char = value[index]
      length += when {
        char < '\u0080' -> 1
        char < '\u0800' -> 2
        value[index].isHighSurrogate() && index + 1 < value.length && value[index + 1].isLowSurrogate() -> {
          index += 1
          4
        }
        else -> 3
      }
      index += 1
    }
    return length
  }
}
