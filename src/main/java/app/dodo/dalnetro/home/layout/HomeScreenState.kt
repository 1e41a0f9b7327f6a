/*
 * Bundles everything the home layout reads for one render: connection phase, header text and
 * branding, the server list and selection, and network status.
 */
package app.dodo.dalnetro.home.layout

import app.dodo.dalnetro.home.ConnectionState
import app.dodo.dalnetro.home.HeaderBranding
import app.dodo.dalnetro.home.HomeState2
import app.dodo.dalnetro.home.PingBadge
import app.dodo.dalnetro.home.PingRefreshLock
import app.dodo.dalnetro.home.ServerItem
import app.dodo.dalnetro.home.SubscriptionItem
import app.layout.PatternState
import app.network.NetworkType

/**
 * The function-typed fields run on each call, so elapsed time, ping badges, server ordering and
 * picture paths are computed when read rather than fixed at construction. lock supplies per-server
 * button states through stateFor.
 */
internal class HomeScreenState(
    val stepCounter: HomeState2?,
    val phase: ConnectionState,
    val elapsed: () -> Long,
    val title: String?,
    val subtitle: String?,
    val pingBadge: (String, Boolean) -> PingBadge,
    val lock: PingRefreshLock,
    val orderServers: (SubscriptionItem) -> List<ServerItem>,
    val online: Boolean,
    val locked: Boolean,
    val pulse: Int,
    val showBranding: Boolean,
    val collapsed: Boolean,
    val branding: HeaderBranding,
    val headline: String?,
    val servers: List<PatternState>?,
    val selectedIds: Set<String>?,
    val footer: String?,
    val caption: String?,
    val avatarUrl: String?,
    val pictureFile: (String) -> String,
    val networkType: NetworkType?
)
