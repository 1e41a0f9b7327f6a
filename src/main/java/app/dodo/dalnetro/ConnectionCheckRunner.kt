/*
 * The connection check's background part (SettingsAction kind 0 and the connection check screen
 * start it on their executor): runs ConnectionChecker.runConnectionChecks, puts each probe result
 * into its row as soon as it is known, stores the report under
 * "dodo.android.current_connection_check.v1" (FlutterSharedPreferences, which the app reset clears)
 * and ends with the recommendations as the finished text, or the reason as the error text.
 */
package app.dodo.dalnetro

import android.content.Context
import androidx.compose.runtime.MutableState
import app.dodo.dalnetro.geo.ConnectionCheckReport
import app.dodo.dalnetro.geo.ConnectionCheckStrings
import app.dodo.dalnetro.geo.ConnectionChecker
import app.dodo.dalnetro.geo.ProbeResult
import app.dodo.dalnetro.settings.ConnectionCheckScreens
import org.json.JSONArray
import org.json.JSONObject

@Suppress("UNCHECKED_CAST")
class ConnectionCheckRunner(
    val isRussian: Boolean,
    val results: MutableState<Any?>,
    val running: MutableState<Any?>,
    val error: MutableState<Any?>,
    val finished: MutableState<Any?>,
    val context: Context? = null,
) : Runnable {

    override fun run() {
        val strings = if (isRussian) ConnectionCheckStrings.RUSSIAN else ConnectionCheckStrings.ENGLISH
        try {
            val report = ConnectionChecker.runConnectionChecks(isRussian) { probe ->
                ConnectionCheckScreens.postToMain {
                    results.value = (results.value as List<ProbeResult>).map { if (it.titleKey == probe.titleKey) probe else it }
                }
            }
            context?.let { store(it, report) }
            val text = report.recommendationKeys.joinToString("\n") { strings[it as String] ?: it }
            ConnectionCheckScreens.postToMain {
                running.value = false
                finished.value = text
            }
        } catch (e: Exception) {
            val reason = ConnectionChecker.describeError(e, strings["unknown"] ?: "unknown")
            ConnectionCheckScreens.postToMain {
                running.value = false
                error.value = reason
            }
        }
    }

    companion object {
        const val KEY = "dodo.android.current_connection_check.v1"

        /** The report as JSON: the time, each probe's state, message and parameters, the advice keys. */
        fun store(context: Context, report: ConnectionCheckReport) {
            val probes = JSONArray()
            for (probe in listOf(report.dns, report.https, report.speed)) {
                probes.put(JSONObject().put("title", probe.titleKey).put("state", probe.state.name)
                    .put("message", probe.messageKey).put("params", JSONObject(probe.params)))
            }
            val json = JSONObject().put("time", System.currentTimeMillis()).put("probes", probes)
                .put("recommendations", JSONArray(report.recommendationKeys))
            context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString(KEY, json.toString()).apply()
        }
    }
}
