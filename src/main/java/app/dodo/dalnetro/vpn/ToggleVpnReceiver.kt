/*
 * Handles quick tile and widget broadcasts that connect, disconnect or toggle the VPN, or only
 * redraw its tile and notification. onReceive picks a branch by action. The connect and toggle
 * branches first ask notifyIfNoNetwork whether to skip. Every start or stop goes through
 * runWithRetries, which keeps the broadcast alive with goAsync, schedules repeated surface
 * refreshes and finishes exactly once.
 */
package app.dodo.dalnetro.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import app.dodo.dalnetro.settings.LanguageSettings
import app.v2ray.control.V2rayController
import java.util.concurrent.atomic.AtomicBoolean
import app.network.NetworkMessages
import app.network.NetworkMonitor
import vpn.control.NorroFenStore as VpnSurfaceState
import vpn.control.VpnToggle

/** Ответ быстрых тайлов/виджетов на действия Dalnetro-VPN. */
class ToggleVpnReceiver : BroadcastReceiver() {

    /**
     * При полном отсутствии сети показывает локализованный текст и не трогает Xray.
     * Возвращает true, если действие нужно пропустить.
     */
    private fun notifyIfNoNetwork(context: Context, explicitConnect: Boolean): Boolean {
        val appContext = context.applicationContext
        if (!NetworkMonitor.hasNoNetworks(appContext)) return false
        // If the run state check throws on a toggle, the default true lets the action proceed, so
        // it is not skipped offline.
        if (!explicitConnect && runCatching { V2rayController.isV2rayRunning(appContext) }.getOrDefault(true)) {
            // VPN уже запущен (или состояние не удалось узнать): переключение выполняется и без сети.
            return false
        }
        val languageCode = runCatching { LanguageSettings.getCurrentOption(appContext).languageCode }.getOrDefault("en")
        runCatching {
            Toast.makeText(appContext, NetworkMessages.getText(languageCode, "noNetwork"), Toast.LENGTH_LONG).show()
        }
        // Вместо переподключения только обновляем плитку/notification.
        VpnSurfaceState.refreshVpnSurfaces(appContext)
        return true
    }

    override fun onReceive(context: Context, intent: Intent?) {
        when (intent?.action) {
            "app.dodo.dalnetro.action.TOGGLE_VPN" -> {
                // An offline toggle is only blocked when the VPN is not already running, so
                // turning it off still works without a network.
                if (!notifyIfNoNetwork(context, explicitConnect = false)) {
                    runWithRetries(context) { onResult ->
                        val appContext = context.applicationContext
                        // The VpnToggle running flag decides the direction. Only the start path
                        // passes onResult on, so a stop ends the broadcast through the 9-second
                        // timeout in runWithRetries.
                        if (VpnToggle.isRunning(appContext)) {
                            BridgeVpnService.stop(appContext)
                        } else {
                            BridgeVpnService.start(appContext, disableOptionalFeatures = false, onResult)
                        }
                    }
                }
            }
            "app.dodo.dalnetro.action.CONNECT_VPN" -> {
                if (!notifyIfNoNetwork(context, explicitConnect = true)) {
                    runWithRetries(context) { onResult ->
                        VpnAutostart.setUserDesiredEnabled(context.applicationContext, true)
                        BridgeVpnService.start(context.applicationContext, disableOptionalFeatures = false, onResult)
                    }
                }
            }
            "app.dodo.dalnetro.action.DISCONNECT_VPN" -> {
                // onResult is never called here, so this broadcast is finished only by the timeout
                // in runWithRetries.
                runWithRetries(context) { _ ->
                    VpnAutostart.setUserDesiredEnabled(context.applicationContext, false)
                    BridgeVpnService.stop(context.applicationContext)
                }
            }
            "app.dodo.dalnetro.action.ALWAYS_ON_CONNECT" -> {
                // Unlike CONNECT_VPN, this branch skips the network check and leaves the
                // desired-enabled flag unchanged.
                runWithRetries(context) { onResult ->
                    BridgeVpnService.start(context.applicationContext, disableOptionalFeatures = false, onResult)
                }
            }
            "app.dodo.dalnetro.action.REFRESH_VPN_SURFACES" -> {
                // Сначала подтверждаем фактическое состояние VPN, затем обновляем плитку/notification.
                VpnToggle.syncVpnState(context)
                val appContext = context.applicationContext
                // Refreshes run at 0, 250, 1000 and 3000 ms. The last one also finishes the
                // pending result, so the receiver stays alive about 3 seconds.
                val pendingResult = goAsync()
                val handler = Handler(Looper.getMainLooper())
                VpnSurfaceState.refreshVpnSurfaces(appContext)
                listOf(250L, 1000L).forEach { delayMs ->
                    handler.postDelayed({ VpnSurfaceState.refreshVpnSurfaces(appContext) }, delayMs)
                }
                handler.postDelayed({
                    VpnSurfaceState.refreshVpnSurfaces(appContext)
                    pendingResult.finish()
                }, 3000L)
            }
        }
    }

    private fun runWithRetries(
        context: Context,
        action: (onResult: (Boolean, String?) -> Unit) -> Unit,
    ) {
        val pendingResult = goAsync()
        // Both the result callback and the timeout call finish(). The compare-and-set lets
        // pendingResult.finish() run once: a callback at 2 s wins, and the 9 s post then does
        // nothing.
        val finished = AtomicBoolean(false)
        val appContext = context.applicationContext
        val handler = Handler(Looper.getMainLooper())
        fun finish() {
            if (finished.compareAndSet(false, true)) pendingResult.finish()
        }
        // The refresh posts, which run up to 30 s, are not tied to finish(), so they keep firing
        // on the main looper after the broadcast ends.
        VpnSurfaceState.refreshVpnSurfaces(appContext)
        // Повторно обновляем плитку/notification, пока состояние VPN меняется.
        listOf(200L, 600L, 1200L, 2500L, 5000L, 8500L, 15000L, 30000L).forEach { delayMs ->
            handler.postDelayed({ VpnSurfaceState.refreshVpnSurfaces(appContext) }, delayMs)
        }
        // Broadcast завершается не позже чем через 9 секунд.
        handler.postDelayed({ finish() }, 9000L)
        // The Boolean success flag is ignored. Only a non-blank message triggers
        // notifyNetworkUnavailable before finishing.
        action { _, message ->
            message?.takeIf { it.isNotBlank() }?.let { notifyNetworkUnavailable(appContext, it) }
            finish()
        }
    }

    companion object {
        const val ZERO = 0
    }
}
