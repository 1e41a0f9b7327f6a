/*
 * Runs one of several MainActivity follow-up actions, picked by kind, with the boolean flag
 * steering what each branch does. The branches cover startup permissions, toasts after a
 * subscription import, the startup network notice, excluded-app results, the theme choice, the
 * local pairing server, the app catalog refresh and block edits. Branches that update the screen
 * after other work hand that step to the activity through runOnUiThread, postDelayed or its
 * executor. Shared state lives on the activity and on the objects it holds, not in this task.
 */
package app.dodo.dalnetro

import android.Manifest
import android.os.Build
import actions.ActionRunner4
import app.diagnostics.ScheduledAction
import layout.ConfigRegistry
import app.log.NetworkHelper
import pairing.Pairing
import app.profile.ProfileMigrator
import refresh.RefreshTask
import app.tasks.TaskRunnable2
import ui.UiTask
import java.net.InetAddress
import java.net.ServerSocket
import java.security.SecureRandom
import java.util.Random
import kotlin.jvm.internal.Ref

class MainActivityTask(
    val kind: Int,
    val activity: MainActivity,
    val flag: Boolean,
) : Runnable {
    /**
     * Takes the same values in a different order and builds the same task, so callers may pass the
     * flag first.
     */
    constructor(flag: Boolean, activity: MainActivity, kind: Int) : this(kind, activity, flag)

    override fun run() {
        when (kind) {
            0 -> {
                val f = activity
                val svc = flag
                // The notification permission is asked for only on Android 13 or later and only
                // when the flag is set; in every other case the d_2 runnable of kind 4 runs on the
                // background executor instead.
                if (svc && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    f.permissions.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    f.backgroundExecutor.execute(androidx.activity.d_2(4, f))
                }
            }
            1 -> {
                val f = activity
                val imported = flag
                // Subscriptions are reloaded whatever the flag is; the flag only adds the toast,
                // and the d_2 runnable of kind 14 always runs 80 ms later on the decor view.
                f.reloadSubscriptions()
                if (imported) {
                    f.showToast(f.getString(2131689758))
                }
                f.window.decorView.postDelayed(androidx.activity.d_2(14, f), 80)
            }
            2 -> {
                val f = activity
                val scheme = flag
                // The notice needs both conditions, but startupComplete is set and the pending
                // subscription is checked either way.
                if (!f.isNetworkCallbackEnabled && scheme) {
                    f.networkNoticeVisible.value = true
                }
                f.startupComplete.value = true
                f.checkPendingSubscription()
            }
            3 -> {
                val f = activity
                val ok = flag
                f.reloadSubscriptions()
                f.showToast(
                    f.getString(
                        if (ok) {
                            R.string.import_success
                        } else {
                            R.string.import_download_failure
                        },
                    ),
                )
            }
            4 -> {
                val f = activity
                val force = flag
                // Loading state and excluded ids are reset on both outcomes, before the result
                // decides between a restart and an error toast.
                f.excludedLoading.value = false
                f.excludedAppIds.clear()
                if (force) {
                    f.showToast(f.getString(R.string.excluded_restart_hint))
                    // The screen extra goes onto the activity's own intent before recreate, so the
                    // new instance gets the same intent with it.
                    f.intent.putExtra("app.dodo.dalnetro.screen", "SETTINGS")
                    f.recreate()
                } else {
                    f.showToast(f.getString(R.string.excluded_error))
                }
            }
            5 -> {
                val f = activity
                val dark = flag
                ProfileMigrator(f, 14).putString("themeMode", if (dark) "dark" else "light")
            }
            6 -> {
                val f = activity
                val en = flag
                if (en) {
                    val value = f.pairingServer.value
                    // Keeps the running server while the local address is unchanged, otherwise restarts it.
                    val pairing: Pairing? = synchronized(value) {
                        val host = NetworkHelper.localAddress(value.context)
                        val current = value.current
                        // With no local address the current pairing is returned unchanged
                        // (possibly null), and a running server is left alone.
                        if (host == null) {
                            current
                        } else {
                            val running = value.serverSocket
                            // Reuse needs a pairing for the same host and a server socket that is
                            // still open; anything else stops the old server and starts over.
                            if (current != null && current.host == host && running != null && !running.isClosed) {
                                current
                            } else {
                                value.stop()
                                val started = runCatching {
                                    val address = InetAddress.getByName("0.0.0.0")
                                    // Port 0 lets the system pick a free port, the backlog is 8,
                                    // and the socket is stored before anything else can fail so
                                    // that stop can close it.
                                    val socket = ServerSocket(0, 8, address)
                                    value.serverSocket = socket
                                    val port = socket.localPort
                                    val random: Random = SecureRandom()
                                    val builder = StringBuilder()
                                    // Builds a 20-character token, each character drawn with
                                    // SecureRandom from the 62-character alphabet; nextInt(62)
                                    // yields indices 0 to 61, covering that whole alphabet.
                                    for (i in 0 until 20) {
                                        builder.append(
                                            "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
                                                .get(random.nextInt(62)),
                                        )
                                    }
                                    val info = Pairing(host, port, builder.toString())
                                    value.current = info
                                    value.executor.execute(TaskRunnable2(socket, value, info, 5))
                                    info
                                }
                                // Any exception during startup stops the server again and yields
                                // null rather than a half-built pairing.
                                if (started.exceptionOrNull() != null) {
                                    value.stop()
                                    null
                                } else {
                                    started.getOrNull()
                                }
                            }
                        }
                    }
                    // The pairing, or null on failure or without an address, is handed to the UI
                    // thread through UiTask kind 17.
                    f.runOnUiThread(UiTask(17, f, pairing))
                } else {
                    f.pairingServer.value.stop()
                    f.runOnUiThread(MainActivityUiTask(8, f))
                }
            }
            7 -> {
                val f = activity
                val expandInline = flag
                // refresh always runs first; a thrown exception counts as no change, and a true
                // flag forces the UI update even when nothing changed.
                val changed = runCatching { f.appCatalog().refresh() }.getOrDefault(false) || expandInline
                if (changed) {
                    f.runOnUiThread(MainActivityUiTask(7, f))
                }
            }
            else -> {
                val f = activity
                val collapse = flag
                // Exceptions from the block edits are swallowed, so RefreshTask is posted in every
                // case.
                runCatching {
                    val blocks = ConfigRegistry.Companion.getInstance(f).blockManager
                    if (collapse) {
                        // When the flag is set, the current generation is captured without being
                        // incremented and passed to ScheduledAction.
                        val generation = blocks.generation
                        blocks.edit(ScheduledAction(generation, 1, blocks))
                    } else {
                        // Otherwise the generation is bumped first, and commit runs only if
                        // ActionRunner4 set the changed flag during the edit.
                        blocks.generation++
                        val changed = Ref.BooleanRef()
                        blocks.edit(ActionRunner4(7, blocks, changed))
                        if (changed.element) {
                            blocks.commit()
                        }
                    }
                }
                f.runOnUiThread(RefreshTask(f))
            }
        }
    }
}
