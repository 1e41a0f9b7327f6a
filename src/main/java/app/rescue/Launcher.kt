/*
 * Written from its callers (RescueLauncher, ConfigImporter, BinaryOperation kind 5): what starts a
 * temporary local proxy core for one channel's outbound config before a deadline (null when it
 * can't), and picks the rescue route over a list of candidate channels.
 */
package app.rescue

import org.json.JSONObject

// ConfigImporter's name for the launcher it picks the rescue route with
typealias RescueData = Launcher

// A candidate rescue channel: the share link a verified envelope lists
typealias RescueChannel = String

interface Launcher {
    /**
     * A started local proxy core for [config] (RescueLauncher gives a ReleasableResource), or
     * null; [deadline] is on the nanoTime clock in ms.
     */
    fun connect(config: JSONObject, deadline: Long): Any?

    /** The rescue route over [candidates] (BinaryOperation kind 5). */
    @Suppress("UNCHECKED_CAST")
    fun select(candidates: List<Any?>): RescueChannelSet = RescueChannelSet(candidates as List<RescueChannel>, this)
}

/** Where a ConfigImporter drops a scope's cached sync state (RescueSyncer, not in the tree). */
interface ScopeCache {
    fun invalidate(scope: Scope)
}

/** The activity a ConfigImporter adds or refreshes through and reports its stages to. */
class RescueHost(val activity: app.dodo.dalnetro.MainActivity)
