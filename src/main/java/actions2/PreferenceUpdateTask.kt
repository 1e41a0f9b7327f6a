/*
 * Applies a Boolean setting to a target whose type depends on kind: a Context for the
 * provider-notification preference, a ChangeStore, a BlockManager, a callback, a CacheStore or a
 * BooleanArray. The target is cast without a check, so a kind paired with the wrong target fails
 * with ClassCastException. Kinds 0 to 2, and kind 3 when enabled, fall through to the shared
 * return of Unit at the end.
 */
package actions2

import actions.ActionRunner3
import app.layout.BlockManager
import app.layout.CacheStore
import app.layout.ChangeStore
import app.layout.XrayRuntimeException
import app.provider.MultiProvider
import app.storage.PrefsEditor
import android.content.Context

class PreferenceUpdateTask(
    val target : Any?,
    val enabled : Boolean,
    val kind : Int,
) : () -> Any {
    /**
     * Takes the flag first and the target second; the fields are the same.
     */
    constructor(enabled : Boolean, target : Any?, kind : Int) : this(target, enabled, kind)

    override fun invoke() : Any {
        when (kind) {
            0 -> {
                val g = this.target as Context
                val f = this.enabled
                val s = RemoteNotificationManager.pushSync
                val a = s.getManager(g)
                val flutterPrefs = a.preferences
                val prefs = flutterPrefs.prefs
                val edit = prefs.edit()
                val prefsEditor = PrefsEditor(edit)
                prefsEditor.putBool("dodo.provider_notifications_enabled.v1", f)
                edit.apply()
                // After the preference write, a MultiProvider refresh is queued on the shared
                // notification executor rather than run on the calling thread.
                val provider = MultiProvider(g, 3)
                RemoteNotificationManager.executor.execute(ActionRunner3(provider, 3))
            }
            1 -> {
                val f = this.enabled
                val g = this.target as ChangeStore
                // Calling with enabled false throws instead of updating the store.
                if (!f) {
                    throw XrayRuntimeException("analytics_storage", 0)
                }
                g.checkState()
                g.status = "no"
                g.statusSet = true
                val h = g.clock
                val a = h.invoke()
                val second = g.updatedAt
                // Keeps updatedAt from moving backwards: clock 100 with a stored 120 keeps 120,
                // while clock 150 sets 150.
                g.updatedAt = Math.max((a as Number).toLong(), second)
                g.persist()
                g.notifyChanged()
                g.pending = false
                g.publish(g.snapshot)
            }
            2 -> {
                val g = this.target as BlockManager
                val f = this.enabled
                g.remoteSync.setActive(f)
            }
            3 -> {
                val f = this.enabled
                val g = this.target as Function0<*>
                // The callback runs only when enabled is false.
                if (!f) {
                    g.invoke()
                    return Unit
                }
            }
            4 -> {
                val g = this.target as CacheStore
                val f = this.enabled
                val h = g.lock
                var z = false
                run l2@{
                    // The refresh runs under the store's lock; if the store is not initialized,
                    // the labeled return skips the refresh, the listener and the flush, but
                    // setActive(false) still runs.
                    synchronized(h) {
                        // Nothing to refresh before the store is set up.
                        if (!g.initialized) {
                            return@l2
                        }
                        g.prepare()
                        g.enabledFlag = f
                        g.invalidate()
                        val second = g.generation + 1
                        g.generation = second
                        g.pending = false
                        // Keys are copied into a list first, so the loop does not iterate the live
                        // key set while entries are refreshed and touched.
                        val it = g.cache.keys.toList()
                        val iterator = it.iterator()
                        while (iterator.hasNext()) {
                            val ref = iterator.next() as String
                            val m = g.isPinned(ref)
                            if (!m) {
                                // refresh is the left operand, so it runs for every unpinned key
                                // even after z is already true; pinned keys are only touched.
                                z = g.refresh(ref, false) || z
                            }
                            g.touch(ref)
                        }
                        g.loading = false
                        g.persist()
                    }
                    // The change listener runs outside the lock, and only when at least one
                    // refresh reported a change.
                    if (z) {
                        val it = g.changeListener
                        if (it != null) {
                            it.invoke()
                        }
                    }
                    g.flush()
                }
                g.setActive(false)
                return Unit
            }
            else -> {
                val g = this.target as BooleanArray
                // Index 0 is set when enabled and index 1 when disabled; other elements are left
                // unchanged.
                g[if (!this.enabled) 1 else 0] = true
                return Unit
            }
        }
        return Unit
    }

}
