/*
 * Written from its caller (HomeContent2, ordinal 9: SystemScreens.logs(onBack)): the diagnostic-logs
 * page. It holds the page's states, loads the stored logging flag and the log text on the
 * diagnostics executor (SettingsTask kind 1's job), reloads every two seconds while the page is
 * live and recording ("New logs appear automatically"), and draws DiagnosticLogsContent.
 */
package app.dodo.dalnetro.settings

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.diagnostics.DiagnosticLogger
import app.diagnostics.SharedExecutors
import app.dodo.dalnetro.geo.SettingsComposables
import app.storage.FlutterPrefs
import kotlinx.coroutines.delay

object SystemScreens {
    /** The logs page; recording is the activity's diagnostic-logs switch state. */
    @Composable
    @JvmStatic
    fun logs(recording: MutableState<Boolean>, onMessage: (String) -> Unit, onBack: () -> Unit) {
        val context = LocalContext.current
        val app = context.applicationContext
        val language = SettingsComposables.currentLanguage()
        // The process-wide logger, made once the way Diagnostics.setEnabled makes it.
        val logger = remember {
            SharedExecutors.logger ?: synchronized(SharedExecutors::class.java) {
                SharedExecutors.logger ?: DiagnosticLogger(app).also { SharedExecutors.logger = it }
            }
        }
        val busy = remember { mutableStateOf(true) }
        val exporting = remember { mutableStateOf(false) }
        val showClear = remember { mutableStateOf(false) }
        val logText = remember { mutableStateOf("") }
        val loadFailed = remember { mutableStateOf(false) }
        val live = remember { mutableStateOf(true) }
        // Loads at once, then again every two seconds while live and recording; a clear or a
        // toggle shows on the next load.
        LaunchedEffect(logger) {
            var first = true
            while (true) {
                if (first || (live.value && recording.value && !exporting.value)) {
                    val firstLoad = first
                    SharedExecutors.executor.execute {
                        // A missing key or a read failure both yield false.
                        val enabled = runCatching { FlutterPrefs(app, 0).getBool("diagnostic_logs_enabled") ?: false }.getOrDefault(false)
                        val text = runCatching { logger.getLogText(260) }
                        Handler(Looper.getMainLooper()).post {
                            if (firstLoad) recording.value = enabled
                            loadFailed.value = text.isFailure
                            logText.value = text.getOrDefault("")
                            busy.value = false
                        }
                    }
                }
                first = false
                delay(2000)
            }
        }
        val content = DiagnosticLogsContent(language, onBack, logger, onMessage, recording, busy, exporting,
            logText.value, context, showClear, logText, loadFailed, live)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            content(PaddingValues(16.dp))
            // The diagnostic reporting section follows the logs on the same page.
            (context as? app.dodo.dalnetro.MainActivity)?.let { activity ->
                Column(Modifier.padding(16.dp)) { ReportingSettingsContent.section(this, activity, language) }
            }
        }
    }
}
