/*
 * Validates the app version, build number, OS version and device model at construction and exposes
 * them as an ordered map that DiagnosticEvent merges into its own.
 */
package app.diagnostics

import java.util.LinkedHashMap

internal class DiagnosticMetadata(
    val version: String,
    val build: Long,
    val osVersion: String,
    val deviceModel: String,
) {
    init {
        if (!version.matchesPattern(versionPattern, 32) || build !in 1..2_147_483_647L || !osVersion.matchesPattern(osVersionPattern, 32) || !deviceModel.matchesPattern(DiagnosticsCodec.namePattern, 64)) {
            throw InvalidInputException("diagnostics_metadata")
        }
    }

    fun toMap(): LinkedHashMap<String, Any> = linkedMapOf(
        "version" to version,
        "build" to build,
        "osVersion" to osVersion,
        "deviceModel" to deviceModel,
    )

    companion object {
        // Written from DiagnosticsManager.restoreState: the inverse of toMap; a wrong type throws
        fun fromMap(map: Map<String, Any?>): DiagnosticMetadata =
            DiagnosticMetadata(map["version"] as String, map["build"] as Long, map["osVersion"] as String, map["deviceModel"] as String)

        // Accepts one to four dotted numbers with an optional suffix of up to 12 characters, such
        // as 2.14.1-beta.
        val versionPattern: Regex = Regex("^(?:[0-9]+(?:\\.[0-9]+){0,3}(?:[-+][A-Za-z0-9.-]{1,12})?)$")
        val osVersionPattern: Regex = Regex("^(?:[A-Za-z0-9. ()_+-]+)$")
    }
}
