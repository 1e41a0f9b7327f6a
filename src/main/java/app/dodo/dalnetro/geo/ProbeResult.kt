/*
 * One check outcome: a title key, a state, an optional message key and the parameters for that
 * message.
 */
package app.dodo.dalnetro.geo

data class ProbeResult(
    val titleKey: String,
    val state: SubscriptionResult,
    val messageKey: String?,
    val params: Map<String, String>,
)
