/*
 * Validates one diagnostic event at construction and flattens it, with its metadata, into an
 * ordered map for serialization. An invalid field throws InvalidInputException.
 */
package app.diagnostics

import java.util.LinkedHashMap
import app.diagnostics.ScanFrame as ErrorCode
import app.diagnostics.Protocol as Stage
import app.diagnostics.CaptureState as NetworkType
import app.diagnostics.DiagnosticsReport as LinkCodec
import dns.LongList as DnsFailure

internal class DiagnosticEvent(
    val eventId: String,
    val attemptId: String,
    val occurredAt: Long,
    val code: ErrorCode,
    val stage: Stage,
    val network: NetworkType,
    val metadata: DiagnosticMetadata,
    val durationMs: Long?,
    val details: DnsFailure?,
    val importDiagnostics: LinkCodec?,
) {
    init {
        // Both ids must be UUIDs and occurredAt must be positive. durationMs, when given, must be
        // between zero and five minutes.
        if (!eventId.isUuid() || !attemptId.isUuid() || occurredAt !in 1..9_007_199_254_740_991L || (durationMs != null && durationMs !in 0..300_000)) {
            throw InvalidInputException("diagnostics_event")
        }
        importDiagnostics?.let {
            // Import diagnostics may only come with the IMPORT stage and one of the five import
            // error codes.
            if (stage != Stage.IMPORT || code !in importErrorCodes) throw InvalidInputException("diagnostics_event")
        }
    }

    fun toMap(): LinkedHashMap<String, Any?> = LinkedHashMap<String, Any?>().apply {
        put("eventId", eventId)
        put("attemptId", attemptId)
        put("occurredAt", occurredAt)
        put("code", code.wireName)
        put("stage", stage.wireName)
        put("network", network.wireName)
        put("durationMs", durationMs)
        // Metadata fields are merged at the top level instead of nested, after durationMs, in
        // LinkedHashMap insertion order.
        putAll(metadata.toMap())
        put("details", details?.let { linkedMapOf("domain" to it.dns.wireName, "code" to it.code.toLong()) })
        importDiagnostics?.let { diagnostics ->
            val fields = diagnostics.fields
            put(
                "importDiagnostics",
                LinkedHashMap(fields).apply {
                    // The attempts list is replaced by fresh copies of each entry map. fields must
                    // hold a list of maps under attempts, or the casts throw.
                    put("attempts", (fields["attempts"] as List<*>).map { LinkedHashMap(it as Map<*, *>) })
                },
            )
        }
    }

    companion object {
        // Written from DiagnosticsManager.restoreState: the inverse of toMap; a wrong type or an
        // unknown wire name throws, which restoreState treats as a storage error.
        @Suppress("UNCHECKED_CAST")
        fun fromMap(map: Map<String, Any?>): DiagnosticEvent = DiagnosticEvent(
            map["eventId"] as String,
            map["attemptId"] as String,
            map["occurredAt"] as Long,
            ErrorCode.entries.first { it.wireName == map["code"] },
            Stage.entries.first { it.wireName == map["stage"] },
            NetworkType.entries.first { it.wireName == map["network"] },
            DiagnosticMetadata.fromMap(map),
            map["durationMs"] as Long?,
            (map["details"] as Map<String, Any?>?)?.let { details ->
                DnsFailure(ErrorDomain.entries.first { it.wireName == details["domain"] }, (details["code"] as Long).toInt())
            },
            (map["importDiagnostics"] as Map<Any?, Any?>?)?.let { LinkCodec(LinkedHashMap(it)) },
        )

        val importErrorCodes: Set<ErrorCode> = setOf(
            ErrorCode.INVALID_PROFILE,
            ErrorCode.TLS_FAILED,
            ErrorCode.IMPORT_TIMEOUT,
            ErrorCode.NETWORK_TIMEOUT,
            ErrorCode.DNS_FAILED,
        )
    }
}
