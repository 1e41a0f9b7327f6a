/*
 * The LAN sharing page (HomeRoute.LAN_SHARING, opened by SettingsSection.LAN_SHARING): ScanResult's
 * LAN page under the top bar, over the stored LanSharingSettings. The local addresses are polled
 * every 3 seconds (refreshAddresses) while the page is shown; the switches go to the activity,
 * which stores the settings, and a tapped value is copied. Also the few names ScanResult's two
 * pages use: the address type, the pages' icons and the connection page's run action.
 */
package app.dodo.dalnetro.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lan
import androidx.compose.material.icons.rounded.Sync
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.vector.ImageVector
import app.dodo.dalnetro.geo.ConnectionCheckReport
import app.dodo.dalnetro.geo.ConnectionChecker
import app.dodo.dalnetro.geo.ProbeResult
import app.dodo.dalnetro.geo.SettingsScaffold
import app.network.LanSharingSettings
import java.text.DateFormat
import java.util.Date

/** A local address as LanAddressFinder gives it ("192.168.1.5"). */
typealias LanAddressData = String

@Composable
internal fun LanSharingScreen(
    settings: LanSharingSettings,
    language: String,
    isTv: Boolean,
    onToggle: (Boolean) -> Unit,
    onPasswordToggle: (Boolean) -> Unit,
    onValueClick: (String) -> Unit,
    onBack: () -> Unit,
) {
    val addresses = remember { mutableStateOf<List<LanAddressData>>(emptyList()) }
    LaunchedEffect(Unit) { refreshAddresses(addresses) }
    SettingsScaffold(SettingsStrings.translate(language, "lanSharingTitle"), onBack) {
        ScanResult(settings, language, isTv, onToggle, onValueClick, addresses, onPasswordToggle).invoke(this)
    }
}

/** The LAN page's header icon. */
object LanSharingSingletons {
    @JvmField val headerIcon: ImageVector = Icons.Rounded.Lan
}

/** The connection page's icon while a check runs. */
object ConnectionCheckSingletons {
    @JvmField val runningIndicator: ImageVector = Icons.Rounded.Sync
}

/**
 * The connection page's run button: marks the check running, runs ConnectionChecker on the
 * settings executor, shows each probe as it ends, then the report and the time of the run.
 */
class ScanResultsHolder(
    val hosts: List<Any>,
    val running: MutableState<Boolean>,
    val report: MutableState<ConnectionCheckReport?>,
    val probes: MutableState<List<ProbeResult>>,
    val isRussian: Boolean,
    val lastRun: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        running.value = true
        probes.value = emptyList()
        ConnectionCheckScreens.executor.execute {
            val result = runCatching {
                ConnectionChecker.runConnectionChecks(isRussian) { probe ->
                    ConnectionCheckScreens.postToMain { probes.value = probes.value + probe }
                }
            }
            ConnectionCheckScreens.postToMain {
                report.value = result.getOrNull()
                lastRun.value = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date())
                running.value = false
            }
        }
    }
}
