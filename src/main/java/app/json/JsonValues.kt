/*
 * Written from DiagnosticsCodec's calls: the JSON helpers it imports from app.json, each handing
 * the work to the JSON reader and writer of app.subscription.SubscriptionProfiles.
 */
package app.json

import app.subscription.SubscriptionProfiles

fun StringBuilder.appendJsonValue(value: Any?) = SubscriptionProfiles.appendJson(this, value)

fun ByteArray.decodeUtf8(): String = SubscriptionProfiles.decodeUtf8Strict(this)

// Longs compare exactly, Doubles by value, as the reader gives integers as Long
fun jsonNumberEquals(value: Any?, expected: Long): Boolean =
    value is Long && value == expected || value is Double && value == expected.toDouble()

fun parseJsonValue(text: String): Any? = SubscriptionProfiles.parseJsonValue(text)

fun String.utf8ByteLength(): Long = SubscriptionProfiles.utf8ByteLength(this).toLong()
