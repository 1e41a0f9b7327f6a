/*
 * Validates topic strings and a few related identifiers. filterTopics accepts only topics made of
 * a fixed prefix, a lowercase version-4 UUID and at most one tagged suffix. diffTopics passes both
 * of its sides through filterTopics before comparing them. The other helpers check IDs, normalize
 * a locale and hex-encode a SHA-256 digest.
 */
package app.layout

import app.subscription.toUtf8Bytes
import java.security.MessageDigest

object TopicUtils {
  val locales = listOf("ru","en","fa","zh","ar","vi")
  val platforms = listOf("ios","mac","android","windows")
  val states = listOf("active","expired")

  fun filterTopics(topics: Set<String>): Set<String> {
    fun isValidTopic(t: String): Boolean {
      // A suffix is either empty or a dash-letter-dash tag plus a value, so prefix + uuid +
      // "-l-fa" passes but "-l-de" fails because de is not in locales.
      if (t.startsWith("dodo-provider-")) {
        val body = t.substring("dodo-provider-".length)
        // A body shorter than 36 characters yields a short string here, which isUuidV4 rejects on
        // length.
        val u = body.take(36)
        if (!isUuidV4(u)) return false
        val suffix = body.drop(36)
        if (suffix.isEmpty()) return true
        if (suffix.startsWith("-p-")) return suffix.drop(3) in platforms
        if (suffix.startsWith("-l-")) return suffix.drop(3) in locales
        if (suffix.startsWith("-s-")) return suffix.drop(3) in states
        if (suffix.startsWith("-d-")) return isHex16(suffix.drop(3))
        return false
      }
      return false
    }
    // keep at most 208 topics, in sorted order
    return topics.filter(::isValidTopic).sorted().take(208).toSet()
  }

  /**
   * The range counts UTF-8 bytes, but only ASCII letters, digits, '=' and '-' get through the
   * loop, so any string accepted here has as many bytes as characters.
   */
  fun isValidId(s: String): Boolean {
    val len = s.toUtf8Bytes().size
    if (len !in 10..64) return false
    for (ch in s) {
      when (ch) {
        in 'A'..'Z',
        in 'a'..'z',
        in '0'..'9',
        '=', '-' -> {}
        else -> return false
      }
    }
    return true
  }
  /**
   * Only lowercase hex is accepted, with '4' at index 14 and one of 8, 9, a or b at index 19.
   */
  fun isUuidV4(s: String): Boolean {
    if (s.length != 36) return false
    for (i in s.indices) {
      val ch = s[i]
      val ok = when {
        i == 8 || i == 13 || i == 18 || i == 23 -> ch == '-'
        i == 14 -> ch == '4'
        i == 19 -> ch in "89ab"
        else -> ch in "0123456789abcdef"
      }
      if (!ok) return false
    }
    return true
  }
  fun isHex16(s: String): Boolean =
    s.length == 16 && s.all { it in "0123456789abcdef" }
  /**
   * Null or unlisted input falls back to "en", while "RU" becomes "ru".
   */
  fun normalizeLocale(raw: String?): String {
    val l = (raw ?: "").lowercase()
    return if (l in locales) l else "en"
  }

  /**
   * Each byte becomes two lowercase hex characters, giving a 64-character string.
   */
  fun sha256Hex(bytes: ByteArray): String {
    val md = MessageDigest.getInstance("SHA-256")
    return md.digest(bytes).joinToString("") { "%02x".format(it) }
  }

  /**
   * The first list holds valid topics to add, and the second holds valid topics to remove. Invalid
   * topics on either side never appear in either list.
   */
  fun diffTopics(desired: Set<String>, current: Set<String>): Pair<List<String>, List<String>> {
    val d = filterTopics(desired)
    val c = filterTopics(current)
    return (d - c).sorted() to (c - d).sorted()
  }

}
