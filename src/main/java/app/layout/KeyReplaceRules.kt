/*
 * The checks and texts KeyReplaceSync uses, written from its calls: ids are lowercase UUIDs, the
 * device id and the push token are printable without spaces, an old link is named by the SHA-256
 * of its text (64 lowercase hex digits), and the notice about a replaced key is offered to the
 * running app first (ReplacementNotifyHandler) before a system notification is posted.
 */
package app.layout

import app.subscription.sha256Hex

private val uuidPattern = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")

internal fun isValidUuid(value: String?): Boolean = value != null && uuidPattern.matches(value)

/** A device id: 1 to 128 visible ASCII characters. */
internal fun isValidIdentifier(value: String?): Boolean =
    value != null && value.length in 1..128 && value.all { it in '!'..'~' }

/** A push token: 1 to 4096 visible ASCII characters. */
internal fun isValidToken(value: String?): Boolean =
    value != null && value.length in 1..4096 && value.all { it in '!'..'~' }

internal fun hashLink(link: String): String = sha256Hex(link)

/**
 * The notice texts by language: 0 the title, 1 named and reconnected, 2 named, 3 unnamed and
 * reconnected, 4 unnamed; @name stands for the subscription's name.
 */
internal val keyReplaceNotificationStrings: Map<String, List<String>> = mapOf(
    "en" to listOf(
        "Key updated",
        "Your service replaced the key «@name». The connection was restarted.",
        "Your service replaced the key «@name».",
        "Your service replaced a key. The connection was restarted.",
        "Your service replaced a key.",
    ),
    "ru" to listOf(
        "Ключ обновлён",
        "Сервис заменил ключ «@name». Подключение перезапущено.",
        "Сервис заменил ключ «@name».",
        "Сервис заменил ключ. Подключение перезапущено.",
        "Сервис заменил ключ.",
    ),
)

/**
 * The running app's hook for the notice: handler shows it in the app and answers whether it did.
 * Without a handler the notice is not shown here, so a system notification is posted.
 */
object ReplacementNotifyHandler {
    @JvmField
    @Volatile
    var handler: ((String, String) -> Boolean)? = null

    fun showReplacementNotificationIfEnabled(titleText: String, bodyText: String, callback: (Boolean) -> Unit) {
        callback(runCatching { handler?.invoke(titleText, bodyText) ?: false }.getOrDefault(false))
    }
}
