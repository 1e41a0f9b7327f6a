/*
 * Produces values for MainActivity callbacks, one behavior per kind, using the optional
 * subscription id. Kind 0 looks up and returns an entry's state-directory identifier; every other
 * kind runs for its effect and returns Unit. Kind 1 reads and rewrites a per-day record in the app
 * store's preferences under the store lock, then records a "shown" event outside it. Kinds 2 to 5
 * update activity state and, for the last two, post a PendingEntryAction to the ComposeUtils
 * instance.
 */
package app.dodo.dalnetro

import app.diagnostics.PendingEntryAction
import encoding.MapEncoder
import app.geo.install.ComposeUtils
import app.layout.DataParsers
import java.time.Instant
import java.util.LinkedHashMap

class MainActivitySupplier(
    val kind: Int,
    val activity: MainActivity,
    val subscriptionId: String?,
) : () -> Any? {
    /**
     * Same fields in another order; it builds an identical supplier.
     */
    constructor(subscriptionId: String?, activity: MainActivity, kind: Int) : this(kind, activity, subscriptionId)

    override fun invoke(): Any? {
        var result: Any? = null
        when (kind) {
            0 -> {
                val id = subscriptionId
                val f = activity
                if (id != null) {
                    // A null id, a missing entry or a thrown exception all give null.
                    result = runCatching { f.appStore.findEntry(id)?.let { it.stateDirectory.identifier } }
                        .getOrNull() as String?
                }
            }
            1 -> {
                val f = activity
                // Kind 1 needs a non-null id; a null one throws here.
                val id = subscriptionId!!
                val store = f.appStore
                // Records the provider layout as shown at most once per day.
                val shownEntry = synchronized(store.lock) {
                    // While a pending layout exists nothing is recorded and no event is sent.
                    if (store.pendingLayout != null) {
                        return@synchronized null
                    }
                    val entry = store.findLayout(id) ?: return@synchronized null
                    // The day key is the first ten characters of the ISO-8601 UTC instant, the
                    // year-month-day part, so "once per day" follows UTC days, not local ones.
                    val day = Instant.ofEpochMilli(store.clock()).toString().take(10)
                    val shown = DataParsers.parseMap(store.preferences.getString("dodo.provider-app-layout.shown.v1"))
                    // An id already marked for today returns null, so there is no write and no
                    // event.
                    if (shown[id] == day) {
                        return@synchronized null
                    }
                    // Keys that no longer name a layout in the store are dropped, so the stored
                    // map holds only current layouts.
                    val kept = LinkedHashMap<String, String>()
                    for ((key, value) in shown) {
                        if (store.layouts.containsKey(key)) {
                            kept[key] = value
                        }
                    }
                    // Adding the id last replaces any older day for it, and sorting keeps the
                    // encoded string in a fixed key order.
                    val sorted = (kept + Pair(id, day)).toSortedMap()
                    val builder = StringBuilder()
                    MapEncoder.write(builder, sorted)
                    store.preferences.putString("dodo.provider-app-layout.shown.v1", builder.toString())
                    entry
                }
                // The event is recorded after the lock is released, and only when a new day was
                // written.
                if (shownEntry != null) {
                    store.recordEvent(shownEntry, "shown", "")
                }
                result = Unit
            }
            2 -> {
                val id = subscriptionId
                val f = activity
                if (id != null) {
                    // Unknown ids are ignored, so subscriptionState only ever takes an id the
                    // store can resolve.
                    if (f.appStore.findEntry(id) != null) {
                        f.subscriptionState.value = id
                    }
                }
                result = Unit
            }
            3 -> {
                val f = activity
                val contentItemProvid: String? = subscriptionId
                // The dialog is closed before the import starts with the given id.
                f.dialogState.value = null
                MainActivity.importInput(f, contentItemProvid, null, 4)
                result = Unit
            }
            4 -> {
                val f = activity
                val contentItemProvid: String? = subscriptionId
                f.pendingPrompt.value = null
                val manager = ComposeUtils.getInstance(f)
                // This branch and the else branch differ only in the last PendingEntryAction
                // argument: 1 here, 0 there.
                manager.postTask(
                    PendingEntryAction(
                        manager,
                        contentItemProvid,
                        1,
                    ),
                )
                result = Unit
            }
            else -> {
                val f = activity
                val contentItemProvid: String? = subscriptionId
                f.pendingPrompt.value = null
                val manager = ComposeUtils.getInstance(f)
                manager.postTask(
                    PendingEntryAction(
                        manager,
                        contentItemProvid,
                        0,
                    ),
                )
                result = Unit
            }
        }
        return result
    }
}
