/*
 * Runs forever, reading the tunnel surface state on the IO dispatcher once per second and mapping
 * it to a connection state. Each tick then works through a fixed order of steps: session events,
 * auto-failover, failover outcome toasts, uptime, the watchdog action and the subscription
 * refresh. previousState still holds the last tick's state through the session, failover and
 * connect steps, which all compare against it, and is overwritten only after them. A null read
 * skips the whole tick but still waits and polls again.
 */
package app.dodo.dalnetro

import app.dodo.dalnetro.home.ConnectionState
import app.dodo.dalnetro.home.HomeState2
import app.dodo.dalnetro.settings.tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import app.network.NetworkMonitor
import app.vpn.FailoverMessages
import app.vpn.FailoverStatus as FailoverTrigger
import vpn.control.RalsaVoPhase
import vpn.control.NorroFenState

/**
 * Polls the tunnel surface state once a second and keeps the connection
 * status, failover, uptime, watchdog and per-connection refresh in sync.
 */
suspend fun MainActivity.connectionStatusLoop() {
    var s: NorroFenState? = withContext(Dispatchers.IO) { refreshConnectivity() }
    while (true) {
        s?.run {
            // STARTING and STOPPING win over running, so a tunnel still running while it stops
            // reads as DISCONNECTING.
            connectionState.value = when {
                transition == RalsaVoPhase.STARTING -> ConnectionState.CONNECTING
                transition == RalsaVoPhase.STOPPING -> ConnectionState.DISCONNECTING
                running -> ConnectionState.CONNECTED
                else -> ConnectionState.DISCONNECTED
            }
            // Resolve the tracked tunnel session when the state changes.
            // The session events (report.TunnelEvent, onTunnelFailed) are in no file; no connect
            // opens a tunnel session here.
            /*
            tunnelSessionId?.let { sid ->
                if (getConnectionState() != previousState) {
                    // flags.primary keeps the connected event from being sent again while it stays
                    // set; nothing in this loop clears it.
                    if (getConnectionState() == ConnectionState.CONNECTED && !flags.primary) {
                        flags.primary = true; flags.secondary = false
                        sendTunnelEvent(TunnelEvent.TUNNEL_CONNECTED, sid, null)
                    } else if (getConnectionState() == ConnectionState.DISCONNECTED) {
                        if (vpnStartPending) {
                            // Start still pending: nothing to resolve yet.
                        } else if (previousState == ConnectionState.CONNECTING || previousState == ConnectionState.CONNECTED) {
                            // Only a drop from CONNECTING or CONNECTED counts as a failure; going
                            // from DISCONNECTING to DISCONNECTED is a normal stop.
                            onTunnelFailed(null, sid)
                            // The import state hears of a lost connection only for a failed
                            // attempt while at least one network exists.
                            if (previousState == ConnectionState.CONNECTING && !NetworkMonitor.hasNoNetworks(this@connectionStatusLoop)) getImportState().onConnectionLost()
                        }
                    }
                }
            }
            */

            // ── Auto-failover ──────────────────────────────────────────────
            val noNetwork = getConnectionState() == ConnectionState.DISCONNECTED &&
                NetworkMonitor.hasNoNetworks(this@connectionStatusLoop)
            val connected = getConnectionState() == ConnectionState.CONNECTED
            val disconnected = getConnectionState() == ConnectionState.DISCONNECTED
            // controllable requires the activity resumed, no start pending, the app unlocked and a
            // network present; the failover policy receives it, with server failover on, with the trigger.
            val controllable = resumed.value && !vpnStartPending && !isAppLocked && !noNetwork && failoverEnabled()
            val trigger: FailoverTrigger? = when {
                connected -> {
                    failoverPolicy.wasConnected = true
                    failoverPolicy.attempts = 0
                    null
                }
                disconnected -> {
                    // wasConnected is read before being cleared, so only the first disconnected
                    // tick after a connection can produce a trigger; later ticks see false.
                    val wasConnected = failoverPolicy.wasConnected
                    failoverPolicy.wasConnected = false
                    failoverPolicy.attempts = 0
                    // Only a drop after an established connection triggers a failover.
                    if (wasConnected && failoverPolicy.clock() >= failoverPolicy.cooldownUntil) {
                        failoverPolicy.decide(controllable, FailoverTrigger.STATUS_DROP)
                    } else {
                        null
                    }
                }
                else -> null
            }
            trigger?.let { failoverConnect(it) }

            // Report how a running failover ended.
            failoverDeadline?.let { end ->
                val now = System.currentTimeMillis()
                when {
                    // A connected reading in the first 3000 ms after failoverStartedAt is not
                    // counted: started at t=10000, a connection at t=12000 waits, one at t=13000
                    // reports the switch.
                    getConnectionState() == ConnectionState.CONNECTED &&
                        now - failoverStartedAt >= 3000L -> {
                        failoverDeadline = null
                        failoverPolicy.failoverPending = false
                        failoverPolicy.attempts = 0
                        showToast(FailoverMessages.localize(tr().language, "failoverSwitched"))
                    }
                    // Past the deadline with no qualifying connection, the failover is dropped and
                    // the no-backup message is shown.
                    now > end -> {
                        failoverDeadline = null
                        failoverPolicy.failoverPending = false
                        showToast(FailoverMessages.localize(tr().language, "failoverNoBackup"))
                    }
                }
            }
            // Cleared only after the session step, so the tick that sees the disconnect still
            // treats the start as pending.
            if (getConnectionState() == ConnectionState.DISCONNECTED) vpnStartPending = false
            // The tunnel has just come up.
            if (getConnectionState() == ConnectionState.CONNECTED && previousState != ConnectionState.CONNECTED) {
                refreshSourceServers()
            }
            previousState = getConnectionState()

            if (getConnectionState() == ConnectionState.CONNECTED) {
                // A different server restarts the uptime counter.
                val tunnelName = serverName
                if (tunnelName != selectedServer) {
                    selectedServer = tunnelName; connectedSince = null
                }
                val start = connectedSince ?: System.currentTimeMillis().also {
                    connectedSince = it
                }
                // Hours are not wrapped: 3725 s gives 01:02:05, and past 99 hours the field simply
                // widens.
                val sec = (System.currentTimeMillis() - start) / 1000
                uptimeText.value = String.format("%02d:%02d:%02d", sec / 3600, (sec / 60) % 60, sec % 60)
            } else {
                connectedSince = null; selectedServer = null
                uptimeText.value = "00:00:00"
            }
            // Watchdog: a new tunnel identity while connected posts the next action.
            with(watchdog) {
                val cur = getConnectionState() == ConnectionState.CONNECTED
                val transitioning = getConnectionState() == ConnectionState.CONNECTING
                // The connect time is part of the identity, so reconnecting to the same server
                // still counts as a new identity.
                val identity = "$selectedServer|$connectedSince"
                var action: String? = null
                var seq = 0
                synchronized(lock) {
                    val wasConnected = tunnelUp
                    val prev = lastIdentity
                    tunnelUp = cur; lastIdentity = if (cur) identity else null
                    // sequence advances on every tick that is neither connected nor connecting,
                    // not just the first, and stays put while connecting.
                    if (!cur) { if (!transitioning) sequence++ }
                    else if (!(wasConnected && prev == identity)) {
                        // actionSource runs under the lock only when connected with an identity
                        // unseen on the last tick; a null result posts nothing and leaves sequence
                        // unchanged.
                        val next = actionSource()
                        if (next != null) {
                            action = next; sequence++; seq = sequence
                        }
                    }
                }
                // Submitted outside the lock, with the seq captured inside it.
                if (action != null) executor.execute { deliver(action!!, seq) }
            }

            // ── Current-subscription refresh ───────────────────────────────
            val statusKey = if (getConnectionState() == ConnectionState.CONNECTED)
                "${subscription.selectedSubscriptionId}|$connectedSince" else null
            // The key changes on connect, on disconnect (null), and on a new subscription id or
            // connect time; ticks with an unchanged key do nothing.
            if (statusKey != lastStatusKey) {
                lastStatusKey = statusKey
                // Skipped while homeState still equals a freshly constructed HomeState2.
                if (homeState != HomeState2("", "", emptyList(), null, emptySet())) {
                    pingCount++
                    dialogVisible = false
                    // Geo refresh failures are swallowed, so they can neither end the loop nor
                    // skip updateHomeState.
                    // The geo lookup of the home header (GeoState) is not in the tree.
                    // runCatching { geoState().refresh() }
                    updateHomeState()
                }
            }
        }
        // A failed read gives null, so the next tick skips its body and polls again a second
        // later.
        delay(1000); s = withContext(Dispatchers.IO) { refreshConnectivity() }
    }
}
