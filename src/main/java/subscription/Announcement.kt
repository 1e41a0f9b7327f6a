/*
 * One stored per-subscription routing entry of SubscriptionRouter: the https source, the profile
 * (null when routing is off or nothing was fetched yet), when it was fetched, the signature of the
 * inputs it was made from and the last failed fetch. encodeJson writes the version 1 form that
 * SubscriptionRouter.readEntry reads back.
 */
package subscription

import app.routing.SmartRoutingProfile
import encoding.JsonWriter
import java.time.Instant

internal class Announcement(
    val sourceUrl: String?,
    val profile: SmartRoutingProfile?,
    val fetchedAt: Instant?,
    val metadataSignature: String?,
    val lastFailureAt: Instant?,
) {
    fun encodeJson(): String {
        val map = linkedMapOf<String, Any?>("version" to 1L)
        if (profile != null) map["profileJSON"] = buildString { JsonWriter.write(this, profile.toMap()) }
        if (sourceUrl != null) map["sourceUrl"] = sourceUrl
        if (fetchedAt != null) map["fetchedAt"] = fetchedAt.toString()
        if (metadataSignature != null) map["metadataSignature"] = metadataSignature
        if (lastFailureAt != null) map["lastFailureAt"] = lastFailureAt.toString()
        return buildString { JsonWriter.write(this, map) }
    }
}
