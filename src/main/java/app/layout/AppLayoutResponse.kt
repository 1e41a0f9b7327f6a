/*
 * A provider's app layout as AppLayoutParser accepted it: the provider id and document version,
 * the layout itself, and the nearest upcoming schedule boundary of its blocks (epoch ms), after
 * which the layout must be parsed again; null when no block is scheduled.
 */
package app.layout

data class AppLayoutResponse(
    val providerId: String,
    val version: Int,
    val layout: AppLayout,
    val nextChange: Long?,
)
