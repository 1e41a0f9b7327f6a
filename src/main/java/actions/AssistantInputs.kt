/*
 * Holds one snapshot of the assistant's inputs: subscriptions, the selected link, connection phase
 * and busy or failed link sets; nonEmptySubscriptions recomputes its filter on every read.
 */
package actions

import app.dodo.dalnetro.home.ConnectionState

internal data class AssistantInputs(
    val subscriptions: List<AssistantSubscription>,
    val selectedLink: String?,
    val phase: ConnectionState,
    val importing: Boolean,
    val refreshing: Set<String>,
    val pinging: Set<String>,
    val covered: Boolean,
    val failedLinks: Set<String>,
    val networkRuledOut: Set<String>,
) {
    /**
     * Subscriptions that have at least one server.
     */
    val nonEmptySubscriptions
        get() = subscriptions.filter { it.servers.isNotEmpty() }

    /** The subscriptions in the order the home list shows them. */
    fun sortedSubscriptions() = subscriptions
}
