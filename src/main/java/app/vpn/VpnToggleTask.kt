/*
 * Builds deferred VPN actions: every wrapOperation overload returns a lambda that does nothing
 * until it is invoked. Starting reads the last v2ray setup cached in SharedPreferences and hands
 * it to V2rayController, while stopping delegates to VpnToggle. Failover and manual ping both read
 * measurements from the activity's repository and trust one only when its measuredAtMs is at least
 * the given connectionGeneration. parseBlockedApps decodes the stored blocked-app list that the
 * start path passes on.
 */
package app.vpn

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Log
import app.dodo.dalnetro.MainActivity
import app.dodo.dalnetro.home.ConnectionState
import app.dodo.dalnetro.home.ServerItem
import app.dodo.dalnetro.home.SubscriptionItem
import app.dodo.dalnetro.ui.LocalizedStrings2
import app.storage.AllowListObjectInputStream
import keys.DodoUtils
import ping2.PingTarget
import util.bufmap.BackendList
import org.json.JSONArray
import java.io.ByteArrayInputStream
import dev.cydenor.flutter_v2ray_client.v2ray.V2rayController
import dev.cydenor.flutter_v2ray_client.v2ray.utils.AppConfigs

object VpnToggleTask {
    /**
     * Only the "v2ray" backend can start; any other value logs a warning, requests VPN permission
     * for that backend and reports false through onConnectionResult.
     */
    fun wrapOperation(backend: String, context: Context, rawStateData: SharedPreferences, connectionGeneration: Long, onConnectionResult: (Boolean) -> Unit): () -> Unit = {
        if (backend == "v2ray") {
            val config = rawStateData.getString("flutter.last_v2ray_remark", null)
            val remark = rawStateData.getString("flutter.last_v2ray_config_json", null)

            // Both cached strings must be present and non-blank, otherwise the start is rejected
            // as a missing prepared cache.
            if (config != null && !config.isBlank() && remark != null && !remark.isBlank()) {
                // A missing or blank stored label falls back to "Disconnect" before it becomes the
                // notification button name.
                val dl = rawStateData.getString("flutter.last_disconnect_label", null)?.takeUnless { it.isBlank() } ?: "Disconnect"
                AppConfigs.NOTIFICATION_DISCONNECT_BUTTON_NAME = dl
                // Clears any earlier permission error before a new start.
                VpnToggle.permissionError = null

                V2rayController.changeConnectionMode(AppConfigs.V2RAY_CONNECTION_MODES.VPN_TUN)

                // Blocked apps come from the stored list, while the allowed-app list is always
                // passed empty.
                val blockedApps = rawStateData.parseBlockedApps("flutter.last_blocked_apps_json")
                val emptyAllowedApps = ArrayList<String>()
                val geoDataScope = rawStateData.getString("flutter.last_v2ray_geo_data_scope", null)
                val connectionMode = AppConfigs.V2RAY_CONNECTION_MODES.VPN_TUN
                
                val sourceLink = rawStateData.getString("flutter.last_android_vpn_source_link", null)
                // The trimmed link goes through DodoUtils.encryptDecryptedLink only when
                // non-empty; a missing or whitespace-only link becomes null.
                val dodoLink = sourceLink?.let { decryptedValue -> 
                    val encryptedSourceLink = decryptedValue.trim()
                    if (encryptedSourceLink.isNotEmpty()) DodoUtils.encryptDecryptedLink(encryptedSourceLink) else null 
                }

                // The outcome reaches onConnectionResult through StartCallback rather than being
                // reported here.
                V2rayController.StartV2ray(context, config, remark, blockedApps, emptyAllowedApps, geoDataScope, connectionMode, dodoLink, StartCallback(context, onConnectionResult))
            } else {
                // After asking for VPN permission, the failure is reported at once as false.
                Log.i("DoDoVpnToggle", "connect_start_rejected reason=prepared_xray_cache_missing generation=$connectionGeneration")
                VpnToggle.requestVpnPermission(context, connectionGeneration, "v2ray")
                onConnectionResult(false)
            }
        } else {
            Log.w("DoDoVpnToggle", "No reusable Android VPN backend is available")
            VpnToggle.requestVpnPermission(context, connectionGeneration, backend)
            onConnectionResult(false)
        }
    }

    /**
     * Defers VpnToggle.stopBackends, handing it an EnableKillSwitchAction that carries the
     * backend, generation and onStopCompleted.
     */
    fun wrapOperation(context: Context, rawStateData: BackendList, backend: String, connectionGeneration: Long, onStopCompleted: StopCompletedCallback): () -> Unit = {
        VpnToggle.stopBackends(context, rawStateData, EnableKillSwitchAction(context, backend, connectionGeneration, onStopCompleted))
    }

    /**
     * Failover refreshes ping results, then picks from the candidate pairs in rawStateData the one
     * with the lowest fresh latency.
     */
    fun wrapOperation(context: MainActivity, rawStateData: ArrayList<*>, language: String, targetsByCandidate: LinkedHashMap<Pair<SubscriptionItem, ServerItem>, PingTarget>, connectionGeneration: Long): () -> Unit = {
        context.syncPingResults()
        val failoverPolicy = context.failoverPolicy

        val targetsWithLatency = rawStateData.filterNotNull().mapNotNull { target ->
            target as Pair<SubscriptionItem, ServerItem>
            // Every candidate must be a key of targetsByCandidate, since getValue throws for a
            // missing key.
            val measurement = context.getRepository().getMeasurement(targetsByCandidate.getValue(target))
            // A missing measuredAtMs counts as 0, so with connectionGeneration 1000, a reading at
            // 900 or with no time is discarded and one at 1000 is kept.
            val validMeasurement = if ((measurement.measuredAtMs ?: 0L) >= connectionGeneration) measurement else null
            // Latencies of zero or below count as no result.
            val latency = validMeasurement?.displayMs?.takeIf { it > 0 }
            // Candidates without a usable latency drop out here; the best backup is then the pair
            // with the smallest latency, so 80 ms beats 120 ms, and the earlier candidate wins a
            // tie.
            latency?.let { target to latency }
        }
        val bestBackup = targetsWithLatency.minByOrNull { (_, latency) -> latency }?.first

        if (bestBackup != null && !context.isFinishing && !context.isDestroyed && !context.isConnectionBusy()) {
            // Failover runs only with a backup and an activity that is live and not busy; it calls
            // startCooldown(30) and sets a deadline 30000 ms after the recorded start time.
            failoverPolicy.startCooldown(30)
            context.failoverStartedAtMs = System.currentTimeMillis()
            context.failoverDeadlineMs = context.failoverStartedAtMs + 30 * 1000L
            // State is read before selectServer, so a connection is started only if it was
            // DISCONNECTED when failover began; otherwise only the selection changes.
            val shouldStart = context.getConnectionState() == ConnectionState.DISCONNECTED
            
            context.selectServer(bestBackup.first, bestBackup.second)
            if (shouldStart) {
                context.startConnection()
            }
        } else {
            // Without a backup, or if the activity is finishing, destroyed or busy, failover is
            // switched off and a localized notice is shown.
            failoverPolicy.active = false
            context.showStatusMessage(FailoverMessages.localize(language, "failoverNoBackup"))
        }
    }

    /**
     * Manual ping stores a new manualPing built from the subscription id and the previous value,
     * then refreshes results. It reports success only when the measurement has a displayMs and a
     * measuredAtMs at or above connectionGeneration, then posts a further action to the decor view
     * after 80 ms.
     */
    fun wrapOperation(context: MainActivity, rawStateData: SubscriptionItem, pingTarget: PingTarget, language: String, connectionGeneration: Long): () -> Unit = {
        val pingState = context.getPingState()
        context.setPingState(pingState.copy(manualPing = kotlin.collections.B_2.M(rawStateData.id, pingState.manualPing)))
        context.syncPingResults()
        
        val measurement = context.getRepository().getMeasurement(pingTarget)
        val isValid = measurement.displayMs != null && (measurement.measuredAtMs ?: 0L) >= connectionGeneration

        val status = LocalizedStrings2.translate(language, if (isValid) "pingUpdated" else "pingMeasureFailed")
        context.showStatusMessage(status)
        context.window.decorView.postDelayed(androidx.activity.d_2(15, context), 80L)
    }

    // The stored list is either prefixed JSON, prefixed Base64 of a serialized list, or plain JSON.
    private fun SharedPreferences.parseBlockedApps(key: String): ArrayList<String> {
        // A stored value of another type throws ClassCastException and, like a missing key, yields
        // an empty list.
        val raw = try {
            getString(key, null)
        } catch (exception: ClassCastException) {
            Log.w("DoDoVpnToggle", "Ignoring non-string Flutter preference $key", exception)
            null
        } ?: return arrayListOf()
        // Entries are collected into result so that a failure part way through still returns what
        // was read.
        val result = ArrayList<String>()
        return try {
            when {
                // The form ending in "!" must be tested first, as it also begins with the shorter
                // prefix checked by the next branches.
                raw.startsWith("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu!") -> {
                    val payload = raw.substring("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu!".length)
                    val array = JSONArray(payload)
                    for (index in 0 until array.length()) {
                        // Entries that come out blank from optString are skipped.
                        val item = array.optString(index, "")
                        if (!item.isBlank()) result.add(item)
                    }
                    result
                }
                // Text without the prefix is parsed as a plain JSON array.
                !raw.startsWith("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu") -> {
                    val array = JSONArray(raw)
                    for (index in 0 until array.length()) {
                        val item = array.optString(index, "")
                        if (!item.isBlank()) result.add(item)
                    }
                    result
                }
                else -> {
                    // The prefix without "!" is followed by Base64 of a serialized object;
                    // payloads over 1000000 characters return an empty list without decoding.
                    val payload = raw.substring("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu".length)
                    if (payload.length > 1_000_000) return arrayListOf()
                    val bytes = Base64.decode(payload, Base64.DEFAULT)
                    AllowListObjectInputStream(ByteArrayInputStream(bytes), 1).use { objectInput ->
                        val decoded = objectInput.readObject() as? List<*> ?: return arrayListOf()
                        decoded.filterIsInstance<String>().filterNotTo(result) { item -> item.isBlank() }
                    }
                    result
                }
            }
        } catch (exception: Exception) {
            // Any decoding error is logged and the entries gathered so far are returned, so a JSON
            // text that does not parse gives an empty list.
            Log.w("DoDoVpnToggle", "Failed to decode Flutter StringList $key", exception)
            result
        }
    }
}
