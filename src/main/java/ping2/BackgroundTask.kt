/*
 * Runs one of four small jobs on a background thread, chosen by kind, with its inputs passed
 * untyped in first to fourth and cast back inside run. Kind 0 writes text into a file descriptor,
 * kind 1 applies a key/value setting and signals a latch, kind 2 writes a network plan, and any
 * other kind reads geo entries and posts a state update. The secondary constructor fixes the
 * argument order for kind 2.
 */
package ping2

import actions.SwitchFunction
import android.os.ParcelFileDescriptor
import app.dodo.dalnetro.MainActivity
import app.dodo.dalnetro.geo.GeoManager
import app.dodo.dalnetro.home.HomeState2
import app.dodo.dalnetro.settings.ConnectionCheckScreens
import app.dodo.dalnetro.settings.GeoStateUpdate
import app.layout.KeyReplaceSync
import app.network.NetworkPlans
import app.tasks.TaskRunnable2
import java.nio.charset.StandardCharsets
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

/** Small background jobs; [kind] selects the one [run] performs. */
class BackgroundTask(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val kind: Int,
) : Runnable {

    /**
     * The parameters are reordered, so state lands in second and text in third, matching the casts
     * in kind 2.
     */
    constructor(activity: MainActivity, text: String, state: HomeState2, resolver: SwitchFunction) :
        this(activity, state, text, resolver, 2)

    override fun run() {
        when (kind) {
            0 -> {
                val pfd = first as ParcelFileDescriptor
                val manager = second as PingProbeManager
                val text = third as String
                val probe = fourth as ProbeRequest
                try {
                    // Closing the auto-close stream also closes pfd, so the descriptor belongs to
                    // this task.
                    ParcelFileDescriptor.AutoCloseOutputStream(pfd).use { out ->
                        out.write(text.toByteArray(StandardCharsets.UTF_8))
                    }
                } catch (e: Throwable) {
                    // Writing failed: report it on the main thread.
                    manager.mainHandler.post(TaskRunnable2(7, manager, probe))
                }
            }
            1 -> {
                val result = first as Ref.BooleanRef
                val latch = second as CountDownLatch
                val key = third as String?
                val value = fourth as String?
                result.element = runCatching {
                    val cb = KeyReplaceSync.cachedSettings
                    // The setting is sent as a single "key\nvalue" string. The result is true only
                    // when a callback is installed and returns true. Any failure, including a
                    // non-Boolean return, yields false.
                    cb != null && (cb.invoke("$key\n$value") as Boolean)
                }.getOrDefault(false)
                // Reached even when the callback fails, so a thread waiting on the latch is
                // released and then reads result.
                latch.countDown()
            }
            2 -> {
                val activity = first as MainActivity
                val state = second as HomeState2
                val text = third as String
                val resolver = fourth as SwitchFunction
                runCatching {
                    // Failures are swallowed, and nothing is reported back.
                    NetworkPlans.instance.writePlan(activity, text, state, resolver)
                }
            }
            else -> {
                val geo = first as GeoManager
                val firstState = second as androidx.compose.runtime.n0_2
                val secondState = third as androidx.compose.runtime.n0_2
                val thirdState = fourth as androidx.compose.runtime.n0_2
                // A failed read posts an empty map, so the update is still sent alongside the
                // loading and failure flags.
                val entries = runCatching { geo.readEntries() }.getOrDefault(emptyMap())
                ConnectionCheckScreens.post(
                    GeoStateUpdate(entries, geo.isLoading, geo.hasFailed, firstState, secondState, thirdState)
                )
            }
        }
    }
}
