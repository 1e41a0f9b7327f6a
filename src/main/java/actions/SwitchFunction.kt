/*
 * Dispatches a two-argument callback on kind, casting the captured target and both arguments to
 * the types that branch expects. Kinds 0, 6, 8, 9 and 10 pass the target and the Composer to a
 * composable. The other kinds filter JSON lists, resolve host names in parallel, look up or record
 * keys, compare servers, search for characters or check flow emission contexts. A target or
 * argument of the wrong type for a kind fails with ClassCastException at the first cast. Each
 * instance keeps its kind and target fixed, so one object serves one call site.
 */
package actions

import android.net.Network
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.input.pointer.PointerInputChange
import app.dodo.dalnetro.home.NaturalOrderComparator
import app.dodo.dalnetro.home.OfflineChooser
import app.dodo.dalnetro.home.ProviderNoticeCard
import app.dodo.dalnetro.home.ServerItem
import app.dodo.dalnetro.geo.SettingsGroup
import app.dodo.dalnetro.geo.StarFilterChip
import app.dodo.dalnetro.geo.isBlankChar
import app.dodo.dalnetro.ping.AndroidPingProbeService
import app.subscription.ProviderNotice
import java.io.File
import java.util.TreeSet
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.internal.SafeCollector
import kotlinx.coroutines.internal.ScopeCoroutine
import org.json.JSONObject
import probe.ProbeTask
import threading.WorkerThreadFactory

class SwitchFunction(val kind: Int, val target: Any?) : Function2<Any?, Any?, Any?> {

    /**
     * The secondary constructor ignores its first argument and passes kind and target on in the
     * primary order.
     */
    constructor(unused: Int, kind: Int, target: Any?) : this(kind, target)

    override fun invoke(p1: Any?, p2: Any?): Any? = when (kind) {
        0 -> { ShareContentCard(target as ShareContent, p1 as Composer, updateChangedFlags(1)) }
        1 -> {
            val p10 = target as MutableState<*>
            val p20 = p1 as PointerInputChange
            // The change is consumed before the stored callback runs, so the event counts as
            // handled even if the callback throws. The callback is read from the state on every
            // call, so a replaced lambda takes effect on the next event.
            p20.consume()
            (p10.value as Function1<Any?, Unit>).invoke(p2)
        }
        2 -> {
            val p10 = target as Function1<JSONObject, Boolean>
            val p20 = p1 as JSONObject
            val p30 = p2 as List<JSONObject>
            // When the predicate accepts the object, entries whose type is a string equal to
            // fragment, ignoring case, are dropped. Entries with no type or a non-string type
            // stay. Otherwise the list is returned as given.
            if (p10.invoke(p20)) p30.filter {
                (it.opt("type") as? String)
                    ?.lowercase() != "fragment"
            } else p30
        }
        3 -> run {
            val p30 = target as AndroidPingProbeService
            val p20 = p1 as List<String>
            val listTimeoutMs = p2 as Long
            // Without a network nothing is resolved and an empty map is returned.
            val network: Network = p30.network ?: return@run emptyMap<String, List<*>>()
            // Only non-empty host names of at most 253 characters without blank or control characters are resolved
            val names = p20.filter { name ->
                name.length in 1..253 && name.none { isBlankChar(it) || it < ' ' }
            }
            if (names.isEmpty()) return@run emptyMap<String, List<*>>()
            // The pool has at most eight threads: 3 names get 3 threads, and 20 names get 8
            // threads with the rest queued.
            val executor = Executors.newFixedThreadPool(minOf(names.size, 8), WorkerThreadFactory(9))
            try {
                val tasks = names.map { ProbeTask(0, it, network) }
                val results = HashMap<String, List<*>>()
                // invokeAll waits up to listTimeoutMs for all tasks together and cancels any still
                // running. Their get() then throws, so those names are left out.
                for (future in executor.invokeAll(tasks, listTimeoutMs, TimeUnit.MILLISECONDS)) {
                    // Failed or cancelled lookups are skipped
                    val pair = runCatching { future.get() as Pair<*, *> }.getOrNull() ?: continue
                    val addresses = pair.second as List<*>
                    // Names that resolved to no address are not put in the map.
                    if (addresses.isNotEmpty()) {
                        results[pair.first as String] = addresses
                    }
                }
                results
            } catch (e: InterruptedException) {
                // Restores the interrupt flag so callers still see it, then returns an empty map.
                Thread.currentThread().interrupt()
                emptyMap<String, List<*>>()
            } finally {
                // Runs on every exit path, including timeout and interruption, so no worker thread
                // outlives the call.
                executor.shutdownNow()
            }
        }
        // The first argument is only cast. The result is the map's value for the second argument,
        // or null when that key is absent.
        4 -> { p1 as String;
            (target as Map<*, *>)[p2 as String] as Int?
        }
        5 -> {
            val p10 = target as TreeSet<String>
            val p20 = p1 as String
            val p30 = p2 as Boolean
            p10.add((if (p30) "site:" else "ip:") + p20.substringAfter('@', p20).lowercase())
            Unit
        }
        6 -> { OfflineChooser(target as File, p1 as Composer, updateChangedFlags(1)) }
        7 -> { p1 as ServerItem; p2 as ServerItem;
            val p10 = target as NaturalOrderComparator
            // Servers are ordered by name using the captured comparator.
            p10.compare(p1.name, p2.name)
        }
        8 -> { ProviderNoticeCard(target as ProviderNotice, p1 as Composer, updateChangedFlags(1)) }
        9 -> { SettingsGroup(target as androidx.compose.runtime.internal.e_2, p1 as Composer, updateChangedFlags(7)) }
        10 -> { StarFilterChip(target as () -> Unit, p1 as Composer, updateChangedFlags(1)) }
        11 -> {
            // Searches case-sensitively for any of the target characters, starting at the index in
            // p2. A hit yields its index and a length of one; no hit yields null.
            val index = (p1 as CharSequence).indexOfAny(target as CharArray, p2 as Int, false)
            if (index >= 0) Pair(index, 1) else null
        }
        else -> {
            // Counts the emission context's elements; an emission from another coroutine is rejected
            val collector = target as SafeCollector<*>
            var count = p1 as Int
            val element = p2 as CoroutineContext.Element
            val key = element.key
            val collectElement = collector.collectContext[key]
            if (key === Job) {
                val collectJob = collectElement as Job?
                var emissionParentJob = element as Job?
                var parent: Job? = null
                // Walks up from the emitting job through each handle's parent, skipping
                // ScopeCoroutine layers. It stops at the collecting job or at the first job of
                // another kind.
                while (emissionParentJob != null) {
                    if (emissionParentJob === collectJob || emissionParentJob !is ScopeCoroutine<*>) {
                        parent = emissionParentJob
                        break
                    }
                    val handle = kotlinx.coroutines.c0_2.f.get(emissionParentJob) as kotlinx.coroutines.j_2?
                    emissionParentJob = handle?.parent
                }
                // If the walk ended anywhere but the collecting job, including by running out of
                // parents, the emission came from a foreign coroutine.
                if (parent !== collectJob) {
                    throw IllegalStateException(
                        ("Flow invariant is violated:\n\t\tEmission from another coroutine is detected.\n\t\tChild of " +
                            parent + ", expected child of " + collectJob +
                            ".\n\t\tFlowCollector is not thread-safe and concurrent emissions are prohibited.\n\t\tTo mitigate this restriction please use 'channelFlow' builder instead of 'flow'")
                            .toString()
                    )
                }
                // The Job key adds to the count only when the collecting context has a job.
                if (collectJob != null) count++
            } else if (element !== collectElement) {
                // Any other element that differs from the collecting context's element sets the
                // count to Int.MIN_VALUE, so later increments cannot bring it back to a matching
                // total.
                count = Int.MIN_VALUE
            } else {
                count++
            }
            count
        }
    }
}
