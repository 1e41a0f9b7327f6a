/*
 * A single Function2 whose invoke branches on kind, so each construction site fixes one behaviour
 * together with two captured values. Several kinds forward to composable functions, passing the
 * captures, the first argument and a fixed integer. Others reply to a ping requester with a
 * Bundle, fill an array of coroutine context elements, record ping results on MainActivity, sort
 * addresses into two sets, or validate group references against GroupRegistry. Each kind needs
 * captures of the types it casts to, or invoke throws ClassCastException. Every kind returns Unit
 * except 3, which returns a built value, and the fallback, which may throw.
 */
package actions

import android.os.Bundle
import android.os.Message
import app.dodo.dalnetro.MainActivity
import app.dodo.dalnetro.geo.KeyRoutingDetails
import app.dodo.dalnetro.geo.ProbeResult
import app.dodo.dalnetro.geo.SettingsComposables
import app.dodo.dalnetro.geo.SettingsIcons
import app.dodo.dalnetro.home.HomeComponents
import app.dodo.dalnetro.home.ProviderDetails
import app.dodo.dalnetro.home.ServerItem
import app.dodo.dalnetro.home.SubscriptionItem
import app.dodo.dalnetro.home.layout.HomeCallbacks
import app.dodo.dalnetro.ping.AndroidPingProbeService
import app.dodo.dalnetro.settings.ConnectionCheckScreens
import app.dodo.dalnetro.settings.analyticsPromptDialog
import app.layout.PublicUrlBuilder
import app.xray.config.GroupRegistry
import ping2.Outcome
import ping2.PingPresentation
import ping2.PingProbe
import ping2.PingTarget
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref

/**
 * Two-argument callback whose body is selected by [kind]; the values it works on are
 * captured at construction in [capture0] and [capture1].
 */
class LambdaDispatch(val kind: Int, val capture0: Any?, val capture1: Any?) : Function2<Any?, Any?, Any?> {

    /**
     * The first parameter is stored as capture1 and the second as capture0, which is the reverse
     * of the primary order; the Int before kind is discarded.
     */
    constructor(capture1: Function0<*>, capture0: Function<*>, ignored: Int, kind: Int) : this(kind, capture0, capture1)

    /**
     * Same as above but the captures keep their order; the extra Int is again discarded.
     */
    constructor(capture0: Any?, capture1: Any?, ignored: Int, kind: Int) : this(kind, capture0, capture1)

    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (kind) {
            0 -> {
                // p2 is cast to Int but its value is never used, so a wrong type fails at once.
                p2 as Int
                (capture0 as MutablePreferences).ItemCard(
                    capture1 as () -> Unit,
                    p1 as androidx.compose.runtime.m_2,
                    androidx.compose.runtime.b_2.z(1)
                )
            }
            1 -> {
                p2 as Int
                (capture0 as ProviderSelector).TitleRow(
                    capture1 as () -> Unit,
                    p1 as androidx.compose.runtime.m_2,
                    androidx.compose.runtime.b_2.z(1)
                )
            }
            // A reply is sent only while the probe has not expired. It is a message with what 5
            // carrying id and tag; rawMs and failure are added only when present. runCatching
            // swallows any exception from building or sending, so it never escapes the callback.
            2 -> {
                val probe = capture0 as PingProbe
                capture1 as AndroidPingProbeService
                val tag = p1 as String
                val outcome = p2 as Outcome
                if (!probe.isExpired) {
                    val replyTo = probe.replyTo
                    val capturedRequestId = probe.requestId
                    runCatching {
                        Message.obtain(null, 5).apply {
                            data = Bundle().apply {
                                putString("id", capturedRequestId)
                                putString("tag", tag)
                                outcome.latency?.let { putLong("rawMs", it.toInt().toLong()) }
                                outcome.failure?.let { putString("failure", it) }
                            }
                        }.also { replyTo.send(it) }
                    }
                }
            }
            // The two refs are read when invoke runs, not at construction, so later writes to
            // their element are seen.
            3 -> return PublicUrlBuilder.set(
                (capture0 as Ref.ObjectRef<*>).element as String?,
                (capture1 as Ref.ObjectRef<*>).element as String?,
                null,
                null,
                p1 as String,
                p2 as List<String>
            )
            // Each element is written at the shared cursor, which then advances; for two elements
            // starting at 0, they land in arr[0] and arr[1] and the cursor ends at 2. The array
            // must have room for every element.
            4 -> {
                val arr = capture0 as Array<CoroutineContext>
                val cursor = capture1 as Ref.IntRef
                p1 as Unit
                val element = p2 as CoroutineContext.Element
                arr[cursor.element++] = element
            }
            5 -> {
                val activity = capture0 as MainActivity
                // This holds the selection current at dispatch; the identity check below compares
                // against it.
                val selectedAtDispatch = capture1
                val target = p1 as PingTarget
                p2 as PingPresentation
                val outcome = activity.repository.pingOf(target).result()
                activity.pingResults[target.id] = outcome
                // Remove the target from every pending set; once none remain, persist the done flag.
                val cache = activity.probeCache
                val pending = cache.pendingRechecks
                // A null map means no recheck is running, so nothing is removed and no flag is
                // written.
                if (pending != null) {
                    val iterator = pending.entries.iterator()
                    while (iterator.hasNext()) {
                        val entry = iterator.next()
                        entry.value.remove(target.id)
                        if (entry.value.isEmpty()) {
                            iterator.remove()
                        }
                    }
                    // The flag is written only when the last pending set empties. For example,
                    // with {a:[t1], b:[t1,t2]}, pinging t1 leaves {b:[t2]}, and pinging t2 then
                    // clears the map and saves the flag.
                    if (pending.isEmpty()) {
                        cache.pendingRechecks = null
                        val editor = cache.store.preferences.edit()
                        editor.putBoolean("flutter." + "dodo.android.ping_identity_v2_rechecked.v1", true)
                        editor.apply()
                    }
                }
                // Only if the selection is still the same object is the target pruned from
                // autoPinged; keys whose sets become empty are dropped.
                if (activity.selectedTargetId === selectedAtDispatch) {
                    val state = activity.pingState
                    activity.pingState = state.copy(
                        autoPinged = state.autoPinged
                            .mapValues { entry -> entry.value - target.id }
                            .filterValues { it.isNotEmpty() }
                    )
                }
                // This runs after every result, whether or not pending or selection changed.
                activity.flushPendingStart()
            }
            6 -> {
                val pageEmails = capture0 as LinkedHashSet<String>
                val sharedEmails = capture1 as LinkedHashSet<String>
                val rawLine = p1 as String
                val isPage = p2 as Boolean
                val lower = rawLine.lowercase()
                if (isPage) pageEmails.add(lower)
                else sharedEmails.add(lower)
            }
            7 -> {
                p2 as Int
                HomeComponents.showAddDialog(
                    capture1 as () -> Unit,
                    capture0 as Function1<*, *>,
                    p1 as androidx.compose.runtime.m_2,
                    androidx.compose.runtime.b_2.z(1)
                )
            }
            8 -> {
                p2 as Int
                HomeComponents.showProviderDetails(
                    capture0 as String,
                    capture1 as ProviderDetails,
                    p1 as androidx.compose.runtime.m_2,
                    androidx.compose.runtime.b_2.z(1)
                )
            }
            9 -> {
                p2 as Int
                HomeComponents.showRoutingGeo(
                    capture0 as String,
                    capture1 as KeyRoutingDetails,
                    p1 as androidx.compose.runtime.m_2,
                    androidx.compose.runtime.b_2.z(1)
                )
            }
            10 -> {
                val callbacks = capture0 as HomeCallbacks
                val dismiss = capture1 as androidx.compose.runtime.n0_2
                val parent = p1 as SubscriptionItem
                val selected = p2 as ServerItem
                // The selection is forwarded before dismiss is set, so the callback runs while the
                // dismiss flag is still false.
                callbacks.onSelectServer(parent, selected)
                dismiss.value = true
            }
            11 -> {
                p2 as Int
                ConnectionCheckScreens.CheckStateRow(
                    capture0 as ProbeResult,
                    capture1 as Function2<*, *, *>,
                    p1 as androidx.compose.runtime.m_2,
                    androidx.compose.runtime.b_2.z(1)
                )
            }
            12 -> {
                p2 as Int
                SettingsComposables.insetContainer(
                    capture0 as androidx.compose.ui.t,
                    capture1 as androidx.compose.runtime.internal.e_2,
                    p1 as androidx.compose.runtime.m_2,
                    androidx.compose.runtime.b_2.z(49)
                )
            }
            13 -> {
                p2 as Int
                (capture0 as String).analyticsPromptDialog(
                    capture1 as Function1<*, *>,
                    p1 as androidx.compose.runtime.m_2,
                    androidx.compose.runtime.b_2.z(1)
                )
            }
            14 -> {
                p2 as Int
                SettingsIcons.tintedIcon(
                    capture1 as () -> Unit,
                    capture0 as () -> Unit,
                    p1 as androidx.compose.runtime.m_2,
                    androidx.compose.runtime.b_2.z(1)
                )
            }
            else -> {
                // Any kind outside 0–14 validates a group reference and throws
                // IllegalArgumentException("geo_missing_groups") when it is invalid.
                val serverGroups = capture0 as GroupRegistry
                val routingGroups = capture1 as GroupRegistry
                val rawRef = p1 as String
                val isServer = p2 as Boolean
                val registry = if (isServer) serverGroups else routingGroups
                val ref = rawRef.trim().lowercase()
                // Routing references may carry leading '!' markers.
                val cleaned = if (isServer) ref else Regex("^!+").replace(ref, "")
                val parts = cleaned.split('@')
                // The first part must be a known group. Routing references may not contain '@'. In
                // server references, each part after '@' must be a non-empty member of that group:
                // "EU@de@fr" requires "de" and "fr" under "eu", "!!eu" is accepted as a routing
                // reference, and "!eu@de" is rejected.
                if (
                    parts.isEmpty() ||
                    parts[0] !in registry.groups ||
                    (!isServer && parts.size > 1) ||
                    !parts.drop(1).all {
                        it.isNotEmpty() && registry.members[parts[0]]?.contains(it) == true
                    }
                ) {
                    throw IllegalArgumentException("geo_missing_groups")
                }
            }
        }
        // Kind 3 has already returned and an invalid reference has thrown, so every other path
        // ends here.
        return Unit
    }
}
