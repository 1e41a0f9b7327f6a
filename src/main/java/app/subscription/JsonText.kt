/*
 * Function forms of the SubscriptionProfiles text kit, as LinkExtractor and XrayConfigConverter
 * call them.
 */
@file:JvmName("JsonText")

package app.subscription

fun trimJsonWhitespace(text: String): String = SubscriptionProfiles.trimJsonWhitespace(text)

fun decodeBase64(text: String): ByteArray = SubscriptionProfiles.decodeBase64(text)

fun decodeBase64Bytes(text: String): ByteArray = SubscriptionProfiles.decodeBase64(text)

fun decodeUtf8Strict(bytes: ByteArray): String = SubscriptionProfiles.decodeUtf8Strict(bytes)

fun sha256Hex(text: String): String = SubscriptionProfiles.sha256Hex(text)

fun parseLongOrNull(text: String): Long? = SubscriptionProfiles.parseLong(text)

fun encodeBase64(bytes: ByteArray): String = java.util.Base64.getEncoder().encodeToString(bytes)

fun appendJson(out: StringBuilder, value: Any?) = SubscriptionProfiles.appendJson(out, value)
