/*
 * Bundles many unrelated one-argument operations behind one function type, and the integer given
 * at construction picks which branch invoke runs. Each branch casts its argument to the type it
 * expects, so an argument of another type throws a ClassCastException. The branches cover outcome
 * checks, preference cleanup, byte-to-hex formatting, random byte arrays, turning system
 * notifications into maps, and percent or form encoding. Any kind not matched by an earlier branch
 * falls to the final form-encoding branch.
 */
package ping2

import android.app.Notification
import android.os.Build
import android.service.notification.StatusBarNotification
import app.common.stringifyValue
import app.layout.ChangeStore
import app.layout.InboxMessage
import app.layout.PatternState
import app.layout.ProviderList
import app.layout.ProviderStore
import app.rescue.Endpoint
import app.rescue.ProxiedHttpClient
import app.storage.PrefsEditor
import app.subscription.formEncode
import app.subscription.toDisplayString
import app.subscription.toUtf8Bytes

/**
 * Single-argument function whose behaviour is selected by [kind].
 */
class MappingFunction(
  val kind: Int,
) : (Any?) -> Any? {
  override fun invoke(p1: Any?): Any? {
    return when (kind) {
      // True only when the probe measured a latency; failed outcomes carry a null latency.
      0 -> (p1 as Outcome).latency != null
      1 -> (p1 as PrefsEditor).run {
        putString("dodo.android.ping.settings.v1", null)
        putString("dodo.android.ping.cache.v1", null)
        Unit
      }
      // Accepts only the character codes of ASCII letters, digits and the four marks - . _ ~.
      2 -> (p1 as Int).let { ch -> ch in 'A'.code..'Z'.code || ch in 'a'.code..'z'.code || ch in '0'.code..'9'.code || ch == '-'.code || ch == '.'.code || ch == '_'.code || ch == '~'.code }
      3 -> (p1 as PrefsEditor).run {
        remove("dodo.android.ping.cache.v1")
        Unit
      }
      4 -> (p1 as PrefsEditor).run {
        remove("dodo.android.ping.cache.v1")
        Unit
      }
      5 -> (p1 as StatusBarNotification).let { sbn ->
          val extras = sbn.notification.extras
          // The title is trimmed and capped at 160 characters, and a missing title becomes empty.
          val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()?.trim()?.take(160) ?: ""
          // The expanded big text is preferred over the short text, and either one is trimmed and
          // capped at 2000 characters.
          val text = extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString()?.trim()?.take(2_000)
            ?: extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()?.trim()?.take(2_000) ?: ""
          // A notification with neither a title nor text maps to null rather than to an empty
          // entry.
          if (title.isEmpty() && text.isEmpty()) null else {
            // Takes the first non-blank message id, checking the two extras keys in the listed
            // order.
            val remoteMessageId =
              listOf("gcm.message_id", "google.message_id")
                .firstNotNullOfOrNull { key ->
                  extras.getString(key)?.trim()?.takeIf(String::isNotEmpty)
                }
            val tag = sbn.tag.orEmpty()
            // The id comes from the tag after the inbox prefix, then the remote message id, and
            // otherwise a synthetic id. For example, notification id 7 with tag "x" gives
            // "android-system:7:x", and every result is capped at 512 characters.
            val id =
              when {
                tag.startsWith("dodo-inbox:") -> tag.removePrefix("dodo-inbox:")
                remoteMessageId != null -> remoteMessageId
                else -> "android-system:${sbn.id}:${tag.take(256)}"
              }.take(512)
            // The notification counts as remote if it has a message id or an FCM tag prefix. On
            // Android O and later, the remote channel also counts, since channel ids exist only
            // from that release.
            val remote =
              remoteMessageId != null || tag.startsWith("FCM-Notification") || (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                  sbn.notification.channelId == "dodo_remote_push"
              )
            mapOf("id" to id, "title" to title, "body" to text, "postTime" to sbn.postTime, "remote" to remote)
          }
        }
      // Builds a new list of copies with isRead set, so the input list is left unchanged.
      6 -> (p1 as List<InboxMessage>).map { message -> message.copy(isRead = true) }
      // Allocates an array of the requested length and fills it from ChangeStore's random source.
      7 -> ByteArray(p1 as Int).also(ChangeStore.random::nextBytes)
      // Masking with 0xff formats negative bytes as unsigned, so -1 gives "ff" rather than a sign.
      8 -> "%02x".format((p1 as Byte).toInt() and 0xff)
      9 -> "%02x".format((p1 as Byte).toInt() and 0xff)
      10 -> "%02x".format((p1 as Byte).toInt() and 0xff)
      11 -> ByteArray(p1 as Int).also(ProviderStore.random::nextBytes)
      12 -> "%02x".format((p1 as Byte).toInt() and 0xff)
      // Formats the Byte without masking; a negative byte still prints two digits, so -1 gives
      // "ff".
      13 -> "%02x".format(p1 as Byte)
      14 -> "%02x".format(p1 as Byte)
      // Builds a colon-separated key from the label, the primary's name and the secondary's code.
      15 -> (p1 as PatternState).let { gesture -> "${gesture.label()}:${gesture.primary.name}:${gesture.secondary.code}" }
      // Ignores its argument and returns a new ProviderList built with no arguments.
      16 -> (p1 as ProviderList).let { ProviderList() }
      17 -> "%02x".format((p1 as Byte).toInt() and 0xff)
      18 -> ProxiedHttpClient(p1 as Endpoint)
      19 -> "%02x".format((p1 as Byte).toInt() and 0xff)
      20 -> "%02x".format((p1 as Byte).toInt() and 0xff)
      21 -> "%02x".format(p1 as Byte)
      // Renders an entry as "key: value", applying stringifyValue to both sides.
      22 -> (p1 as Map.Entry<*, *>).let { entry -> stringifyValue(entry.key) + ": " + stringifyValue(entry.value) }
      23 -> stringifyValue(p1)
      24 -> (p1 as MatchResult).value
      25 -> "%02x".format((p1 as Byte).toInt() and 0xff)
      26 -> (p1 as Map.Entry<*, *>).let { entry -> entry.key.toDisplayString() + ": " + entry.value.toDisplayString() }
      27 -> p1.toDisplayString()
      // Percent-encodes the UTF-8 bytes, keeping ASCII letters, digits and the listed punctuation.
      28 -> (p1 as String).toUtf8Bytes().joinToString("") { byte ->
          val value = byte.toInt() and 0xff
          val ch = value.toChar()

          // The value < 128 check matters because a byte such as 0xC3 would become a letter that
          // isLetterOrDigit accepts. Without it, "é" would not become %C3%A9 but would pass
          // through as two stray letters.
          if (value < 128 && (ch.isLetterOrDigit() || ch in "-._~!$&'()*+,;=:@")) {
            ch.toString()
          } else {
            buildString {
              append('%')
              // Writes the high nibble and then the low nibble in uppercase hex, so a space (32)
              // becomes %20.
              append("0123456789ABCDEF"[value ushr 4])
              append("0123456789ABCDEF"[value and 0x0f])
            }
          }
        }
      else -> (p1 as Map.Entry<*, *>).let { (key, value) ->
          (key as String).formEncode().let { encodedKey ->
            val encodedValue = (value as String?)?.takeIf(String::isNotEmpty)?.formEncode()
            // A null or empty value yields the encoded key alone with no equals sign, so key "a"
            // with value "" gives "a".
            encodedKey + if (encodedValue == null) "" else "=$encodedValue"
          }
        }
    }
  }
}
