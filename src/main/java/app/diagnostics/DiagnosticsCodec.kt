/*
 * Encodes and validates the version-3 JSON exchanged with a diagnostics service. It builds
 * metadata, consent and event-batch bodies, and checks registration, event acknowledgement and ok
 * replies. Every reply first passes through response and requireExactFields, so an oversized body,
 * a non-object, or any missing or extra key fails before any field is inspected. Every failure
 * throws InvalidInputException with a short reason tag.
 */
package app.diagnostics

import app.json.appendJsonValue
import app.json.decodeUtf8
import app.json.jsonNumberEquals
import app.json.parseJsonValue
import app.json.utf8ByteLength
import java.security.SecureRandom

internal object DiagnosticsCodec {
  private val random = SecureRandom()
  private val uuidPattern = Regex("^(?:[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})$")
  val namePattern = Regex("^(?:[A-Za-z0-9][A-Za-z0-9 ._()+-]{0,63})$")
  private val supportCodePattern = Regex("^(?:DODO-[A-Z2-7]{12})$")

  // Written from DiagnosticsManager: the support-code check restoreState runs, and a new
  // credential for startSession (a random UUID and a 43-character base64url secret).
  val supportCodeFormat: Regex get() = supportCodePattern

  fun isValidCode(value: String, pattern: Regex, maxBytes: Int) = matchesPattern(value, pattern, maxBytes)

  fun newCredential(): AndroidDiagnosticCredential = AndroidDiagnosticCredential(
    randomUuid(),
    java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes)),
  )

  fun randomUuid(): String {
    val bytes = ByteArray(16).also(random::nextBytes)
    // Version 4 and RFC 4122 variant bits
    bytes[6] = ((bytes[6].toInt() and 0x0F) or 0x40).toByte()
    bytes[8] = ((bytes[8].toInt() and 0x3F) or 0x80).toByte()
    // For example, 0xA7 at byte 6 becomes 0x47 and 0xFF at byte 8 becomes 0xBF. The 32 hex digits
    // are then split 8-4-4-4-12 into the 36-character form.
    return buildString(36) {
      bytes.joinToString(separator = "", transform = { "%02x".format(it.toInt() and 0xFF) }).let { hex ->
        append(hex, 0, 8); append('-')
        append(hex, 8, 12); append('-')
        append(hex, 12, 16); append('-')
        append(hex, 16, 20); append('-')
        append(hex, 20, 32)
      }
    }
  }

  /**
   * schemaVersion is inserted first so it leads the output. A metadata key with the same name
   * would replace its value but keep its first position, as LinkedHashMap does on put.
   */
  fun encodeMetadata(metadata: DiagnosticMetadata): String =
    buildString { appendJsonValue(linkedMapOf<String, Any?>("schemaVersion" to 3L).apply { putAll(metadata.toMap()) }) }

  fun parseRegistration(expectedInstallationId: String, bytes: ByteArray): String {
    val fields = response(bytes)
    requireExactFields(fields, setOf("schemaVersion", "installationId", "supportCode", "registered", "consentRecordedAt", "eventRetentionDays"))
    val consentRecordedAt = fields["consentRecordedAt"]
    val supportCode = fields["supportCode"]
    // All conditions must hold. consentRecordedAt must be a Long from 1 to 2^53−1, the largest
    // integer a double holds exactly. The support code must match the whole pattern in at most 17
    // bytes.
    if (!jsonNumberEquals(fields["schemaVersion"], 3L) ||
      fields["installationId"] != expectedInstallationId ||
      fields["registered"] != true ||
      !jsonNumberEquals(fields["eventRetentionDays"], 7L) ||
      consentRecordedAt !is Long ||
      consentRecordedAt !in 1L..9_007_199_254_740_991L ||
      supportCode !is String ||
      !matchesPattern(supportCode, supportCodePattern, 17)
    ) {
      throw InvalidInputException("diagnostics_ack")
    }
    return supportCode
  }

  fun buildConsentPayload(credential: AndroidDiagnosticCredential, metadata: DiagnosticMetadata, consentAcceptedAt: Long): String {
    if (consentAcceptedAt !in 1L..9_007_199_254_740_991L) throw InvalidInputException("diagnostics_consent")
    return buildString { appendJsonValue(linkedMapOf<String, Any?>(
      "schemaVersion" to 3L,
      "installationId" to credential.installationId,
      "clientSecret" to credential.token,
      "platform" to "android",
    ).apply {
      putAll(metadata.toMap())
      // These are put after the metadata, so they replace any same-named metadata entries.
      put("consentVersion", "dodo-diagnostics-v3")
      put("consentAcceptedAt", consentAcceptedAt)
    }) }
  }

  fun buildEventBatch(events: List<DiagnosticEvent>): String {
    // A batch must hold 1 to 20 events with distinct eventIds, so 21 events, or two sharing an id,
    // throw before any encoding.
    if (events.isEmpty() || events.size > 20 || events.map(DiagnosticEvent::eventId).toSet().size != events.size) {
      throw InvalidInputException("diagnostics_batch")
    }
    val encoded = buildString { appendJsonValue(mapOf(
      "schemaVersion" to 3L,
      "events" to events.map(DiagnosticEvent::toMap),
    )) }
    // The limit counts encoded UTF-8 bytes, so even 20 events fail if their JSON exceeds 32768
    // bytes.
    if (encoded.utf8ByteLength() > 32_768L) throw InvalidInputException("diagnostics_batch")
    return encoded
  }

  fun parseAckEvents(sentEvents: List<DiagnosticEvent>, bytes: ByteArray): Set<String> {
    val fields = response(bytes)
    requireExactFields(fields, setOf("schemaVersion", "acceptedEventIds", "duplicateEventIds"))
    val accepted = fields["acceptedEventIds"]
    val duplicate = fields["duplicateEventIds"]
    val schemaVersion = fields["schemaVersion"]
    val expectedVersion: Number = 3L
    // Longs compare exactly, other numbers by their double value
    val versionMatches = if (schemaVersion is Number) {
      if (schemaVersion is Long) schemaVersion == expectedVersion else schemaVersion.toDouble() == expectedVersion.toDouble()
    } else {
      schemaVersion == expectedVersion
    }
    if (
      !versionMatches ||
      accepted !is List<*> ||
      duplicate !is List<*>
    ) throw InvalidInputException("diagnostics_ack")
    // Accepted and duplicate ids together must name every sent event exactly once. With sent {a,
    // b}, accepted [a] and duplicate [b] return {a, b}, while [a] with [a], or a missing b,
    // throws.
    val all = (accepted + duplicate)
    val sent = sentEvents.map(DiagnosticEvent::eventId).toSet()
    val uniqueAck = all.mapNotNull { it as? String }
    if (
      all.any { it !is String || !isUuid(it) } ||
      uniqueAck.distinct().size != uniqueAck.size ||
      uniqueAck.size != sent.size ||
      !sent.containsAll(uniqueAck)
    ) throw InvalidInputException("diagnostics_ack")
    // The set keeps the reply's order, with accepted ids before duplicates.
    return LinkedHashSet(uniqueAck)
  }

  fun verifyOk(bytes: ByteArray) {
    val fields = response(bytes)
    requireExactFields(fields, setOf("schemaVersion", "ok"))
    val schemaVersion = fields["schemaVersion"]
    val expectedVersion: Number = 3L
    // Longs compare exactly, other numbers by their double value
    val versionMatches = if (schemaVersion is Number) {
      if (schemaVersion is Long) schemaVersion == expectedVersion else schemaVersion.toDouble() == expectedVersion.toDouble()
    } else {
      schemaVersion == expectedVersion
    }
    if (!versionMatches || fields["ok"] != true) throw InvalidInputException("diagnostics_ack")
  }

  private fun response(bytes: ByteArray): Map<String, Any?> {
    // The size limit is checked before decoding, so an oversized reply is never parsed.
    if (bytes.size > 32_768) throw InvalidInputException("diagnostics_response")
    val parsed = parseJsonValue(bytes.decodeUtf8())
    if (parsed !is Map<*, *>) throw InvalidInputException("diagnostics_response")
    @Suppress("UNCHECKED_CAST")
    return parsed as Map<String, Any?>
  }

  private fun requireExactFields(fields: Map<String, Any?>, expected: Set<String>) {
    // Map keys are unique, so equal size plus no unknown key means the keys are exactly the
    // expected set.
    if (fields.size != expected.size || fields.keys.any { it !in expected }) throw InvalidInputException("diagnostics_fields")
  }

  private fun matchesPattern(value: String, pattern: Regex, maxBytes: Int) =
    value.isNotEmpty() && value.utf8ByteLength() <= maxBytes && (pattern.find(value)?.value == value)

  private fun isUuid(value: String) = matchesPattern(value, uuidPattern, 36)
}
