/*
 * Builds two settings screens in Compose. The first is a connection-check list that shows each
 * check's state as an icon, a colour and localized text. The second is a geodata screen that lists
 * the current geo file paths, offers to restore previous files and lists keys whose data is not
 * ready. Slow GeoDataManager work runs on the shared single-thread executor, and results return to
 * Compose state through postToMain on the main looper. Strings come from localText, which fills
 * @name placeholders, or from translate for the saved settings language.
 */
package app.dodo.dalnetro.settings

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Cancel
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Error
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material.icons.rounded.Sync
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.dodo.dalnetro.geo.AppText
import app.dodo.dalnetro.geo.ConfirmDialog
import app.dodo.dalnetro.ConnectionCheckRunner
import app.dodo.dalnetro.geo.ProbeResult as ConnectionCheckResult
import app.dodo.dalnetro.geo.ConnectionCheckState as GeoCheckState
import app.dodo.dalnetro.geo.GeoDataManager
import app.dodo.dalnetro.geo.GeoManager
import app.dodo.dalnetro.geo.ConnectionCheckStrings
import app.dodo.dalnetro.geo.GeoKeyRequirement
import app.dodo.dalnetro.geo.HintText
import app.dodo.dalnetro.geo.SettingsCard
import app.dodo.dalnetro.geo.SettingsScaffold
import app.dodo.dalnetro.geo.SettingsComposables
import app.dodo.dalnetro.ui.AppColors
import app.dodo.dalnetro.ui.translate
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// One object, so Kotlin callers name ConnectionCheckScreens.executor / .CheckStateRow and Java
// callers reach its static members.
object ConnectionCheckScreens {

/**
 * Every caller in this package shares this executor, so submitted tasks run one at a time in
 * submission order. A task queued from inside a running task, as the restore flow does with
 * loadGeoFiles, starts only after the current one returns.
 */
@JvmField val executor: ExecutorService = Executors.newSingleThreadExecutor()

@Composable
fun ConnectionCheckScreen(
    isRussian: Boolean,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // The list is built once per composition. Each of the three check keys starts as IDLE, with
    // the idle label as its detail and no arguments, so the screen shows the idle state until
    // checkResults is replaced.
    val checks = remember {
        listOf("connection_check_dns", "connection_check_https", "connection_check_speed").map { titleKey ->
            ConnectionCheckResult(
                titleKey,
                GeoCheckState.IDLE,
                "connection_check_state_idle",
                emptyMap(),
            )
        }
    }
    val checkResults = remember { mutableStateOf(checks) }
    val isRunning = remember { mutableStateOf(false) }
    val recommendation = remember { mutableStateOf<String?>(null) }
    val errorMessage = remember { mutableStateOf<String?>(null) }

    SettingsScaffold(
        title = localText(context, "connection_check_title", emptyMap()),
        onBack = onBack,
    ) {
        HintText(localText(context, "connection_check_intro", emptyMap()), color = AppColors.muted)
        // The run button: SettingsAction kind 0's steps (running set, error cleared, every row
        // running), then ConnectionCheckRunner on the executor fills the rows and the hint.
        Button(
            onClick = {
                isRunning.value = true
                errorMessage.value = null
                checkResults.value = checks.map { ConnectionCheckResult(it.titleKey, GeoCheckState.RUNNING, "connection_check_state_running", emptyMap()) }
                executor.execute(ConnectionCheckRunner(isRussian, checkResults as MutableState<Any?>, isRunning as MutableState<Any?>,
                    errorMessage as MutableState<Any?>, recommendation as MutableState<Any?>, context.applicationContext))
            },
            enabled = !isRunning.value,
        ) {
            Text(localText(context, if (isRunning.value) "connection_check_running" else "connection_check_run", emptyMap()))
        }
        // Rows follow the list order (DNS, HTTPS, then speed), and assigning a new list to
        // checkResults.value recomposes them.
        checkResults.value.forEach { result ->
            CheckStateRow(
                result = result,
                localize = { key, args -> localText(context, key, args) },
            )
        }
        // An error message takes precedence over the recommendation, and neither is shown while
        // isRunning is true, so hints from an earlier run are hidden during a run.
        val message = errorMessage.value ?: recommendation.value
        if (message != null && !isRunning.value) {
            HintText(message, color = AppColors.muted)
        }
    }
}

/**
 * Wraps the action in a new Handler on the main looper, so it runs later on the UI thread even
 * when called from there. The return value is Handler.post's, which is false when the message
 * could not be queued.
 */
@JvmStatic
fun postToMain(action: () -> Unit): Boolean {
    return Handler(Looper.getMainLooper()).post { action() }
}

/** The same post under the name the ping side's geodata refresh (BackgroundTask) uses. */
@JvmStatic
fun post(action: () -> Unit): Boolean = postToMain(action)

/** Texts by key: the connection check's table for the app's language, then the ui texts. */
fun localizedString(context: Context, key: String): String {
    val language = loadSettings(context).language
    val table = if (language == "ru") ConnectionCheckStrings.RUSSIAN else ConnectionCheckStrings.ENGLISH
    return table[key] ?: translate(language, key)
}

/** The settings language (LanguageSettings' saved option or the device's). */
private fun loadSettings(context: Context) = object { val language = LanguageSettings.getCurrentOption(context).languageCode }

fun localText(context: Context, key: String, replacements: Map<String, String>): String {
    var value = localizedString(context, key)
    replacements.forEach { (name, replacement) ->
        value = value.replace("@$name", replacement)
    }
    return value
}

@Composable
fun CheckStateRow(
    result: ConnectionCheckResult,
    localize: (String, Map<String, String>) -> String,
) {
    // Each state maps to an icon, a tint and a label key. The label key is localized below, and
    // the tint colours the icon, the box behind it and the label text.
    val (stateIcon, stateColor, stateLabel) = when (result.state) {
        GeoCheckState.IDLE -> Triple(
            Icons.Rounded.RadioButtonUnchecked,
            AppColors.muted,
            "connection_check_state_idle",
        )
        GeoCheckState.RUNNING -> Triple(
            Icons.Rounded.Sync,
            AppColors.accent,
            "connection_check_state_running",
        )
        GeoCheckState.SUCCESS -> Triple(
            Icons.Rounded.CheckCircle,
            AppColors.ok,
            "connection_check_state_ok",
        )
        GeoCheckState.WARNING -> Triple(
            Icons.Rounded.Error,
            AppColors.warn,
            "connection_check_state_warn",
        )
        GeoCheckState.FAILED -> Triple(
            Icons.Rounded.Cancel,
            AppColors.danger,
            "connection_check_state_fail",
        )
    }
    // Falls back to the state label when the check has no detail text of its own.
    val shownDetail = result.messageKey.orEmpty().ifEmpty { stateLabel }
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = 0.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // TintedBox draws the same colour faintly behind the icon, so the state shows through
        // colour as well as shape. The icon has no content description because the label text
        // already states the state.
        TintedBox(stateColor) {
            Icon(
                imageVector = stateIcon,
                contentDescription = null,
                tint = stateColor,
                modifier = Modifier.size(20.dp),
            )
        }
        Spacer(modifier = Modifier.width(12.dp))
        // Weight 1 gives the text column all the width left after the 38dp box and the 12dp
        // spacer.
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            AppText(localize(result.titleKey, emptyMap()), 14, FontWeight.Bold)
            Spacer(modifier = Modifier.height(4.dp))
            AppText(localize(stateLabel, emptyMap()), 12, FontWeight.Bold, stateColor)
            Spacer(modifier = Modifier.height(4.dp))
            // The detail is localized with the check's own arguments, so a detail key containing
            // @placeholders is filled from detailArgs. The title and the state label take no
            // arguments.
            AppText(localize(shownDetail, result.params), 12, FontWeight.Medium, AppColors.muted, 1.35f)
        }
    }
}

@Composable
fun TintedBox(
    tint: Color,
    content: @Composable () -> Unit,
) {
    val shape = RoundedCornerShape(12.dp)
    // Clipping before background and border keeps the fill and the content inside the 12dp rounded
    // corners. The fill sets the tint's alpha to 0.10 and the 2dp border sets it to 0.35, so the
    // box is a faint version of the icon colour.
    Box(
        modifier = Modifier
            .size(38.dp)
            .clip(shape)
            .background(tint.copy(alpha = 0.10f), shape)
            .border(2.dp, tint.copy(alpha = 0.35f), shape),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}

@Composable
fun GeoDataScreen(
    isRussian: Boolean,
    toast: (String) -> Unit,
    onBack: () -> Unit,
    keyRows: List<Pair<String, GeoKeyRequirement>>,
) {
    val context = LocalContext.current
    val missingKeyRows = remember { mutableStateOf<List<Pair<String, GeoKeyRequirement>>>(emptyList()) }
    // Keyed on keyRows, so the missing list is recomputed whenever a new list arrives. A row is
    // kept only when isAnyGeoReady returns false for its key.
    DisposableEffect(keyRows) {
        val keyManager = GeoDataManager.getInstance(context)
        missingKeyRows.value = keyRows.filterNot { (key, _) -> keyManager.isAnyGeoReady(key) }
        onDispose { }
    }
    val manager = remember { GeoDataManager.getInstance(context) }
    val paths = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Starts true, so path cards and the restore button stay hidden until the first load posts its
    // results.
    val isLoading = remember { mutableStateOf(true) }
    val backupAvailable = remember { mutableStateOf(false) }
    val askRestore = remember { mutableStateOf(false) }
    val pendingGeoKey = remember { mutableStateOf<String?>(null) }
    val updateMessage = remember { mutableStateOf<String?>(null) }
    val autoUpdate = remember { mutableStateOf(manager.autoUpdate) }
    LaunchedEffect(updateMessage.value) {
        updateMessage.value?.let { toast(it); updateMessage.value = null }
    }
    // Keyed on Unit, so it runs once each time the screen enters composition. It clears any
    // pending key and starts the background load.
    DisposableEffect(Unit) {
        pendingGeoKey.value = null
        loadGeoFiles(manager, paths, isLoading, backupAvailable)
        onDispose { }
    }

    SettingsScaffold(
        if (isRussian) "Геоданные" else "GeoData",
        onBack,
        false,
        PaddingValues(16.dp),
    ) {
        // While loading, only the keys section renders. Afterwards each key and path from
        // currentPaths gets a card, and the restore button appears only when hasPreviousFiles
        // returned true.
        if (!isLoading.value) {
            paths.value.forEach { (key, path) ->
                SettingsCard {
                    AppText(key, 14, FontWeight.Bold)
                    HintText(path, color = AppColors.muted)
                }
            }
            // Automatic updates (GeoSettingsPage's texts): GeoRefreshTask stores the switch and
            // schedules or cancels the daily check; a failure's text goes to the toast.
            SettingsComposables.switchPreference(
                if (isRussian) "Автообновление" else "Automatic updates",
                if (isRussian) "Проверка раз в сутки при открытом приложении" else "Check once a day while the app is open",
                autoUpdate.value,
            ) { on ->
                autoUpdate.value = on
                executor.execute(GeoRefreshTask(null, manager, on, isRussian, updateMessage as MutableState<Any?>,
                    paths as MutableState<Any?>, isLoading as MutableState<Any?>, backupAvailable as MutableState<Any?>))
            }
            // Check for updates: GeoUpdateStatusTask runs GeoManager.checkForUpdate, its outcome
            // text goes to the toast, and the paths reload.
            Button(onClick = {
                isLoading.value = true
                executor.execute(GeoUpdateStatusTask(context, null, updateMessage as MutableState<Any?>, paths as MutableState<Any?>,
                    isLoading as MutableState<Any?>, backupAvailable as MutableState<Any?>, manager, isRussian))
            }) {
                Text(if (isRussian) "Проверить обновления" else "Check for updates")
            }
            if (backupAvailable.value) {
                Button(onClick = { askRestore.value = true }) {
                    Text(localText(context, "restore", emptyMap()))
                }
            }
        }
        GeoDataKeysSection(missingKeyRows.value)
    }

    if (askRestore.value) {
        // Shown while askRestore is true; dismissing or cancelling only clears that flag.
        ConfirmDialog(
            { askRestore.value = false },
            if (isRussian) "Вернуть предыдущие файлы?" else "Restore previous files?",
            {
                // Confirm closes the dialog and sets isLoading before anything else, so the old
                // paths are hidden before restorePreviousFiles runs off the main thread.
                TextButton(
                    onClick = {
                        askRestore.value = false
                        pendingGeoKey.value = null
                        isLoading.value = true
                        executor.execute {
                            manager.restorePreviousFiles()
                            // Called from inside the executor task, so it queues a second task on
                            // the same single thread. The reload therefore reads paths only after
                            // the restore has finished.
                            loadGeoFiles(manager, paths, isLoading, backupAvailable)
                        }
                    },
                ) {
                    Text(if (isRussian) "Вернуть" else "Restore")
                }
            },
            {
                TextButton(onClick = { askRestore.value = false }) {
                    Text(if (isRussian) "Отмена" else "Cancel")
                }
            },
            {
                Text(if (isRussian) "Восстановление" else "Restore")
            },
        )
    }
}

/** The geodata state reload the settings tasks end with: loadGeoFiles with their three holders. */
@JvmStatic
fun runInBackground(manager: GeoManager, paths: MutableState<*>, isLoading: MutableState<*>, backupAvailable: MutableState<*>) =
    loadGeoFiles(manager, paths as MutableState<Map<String, String>>, isLoading as MutableState<Boolean>, backupAvailable as MutableState<Boolean>)

/**
 * Reads the current paths and the backup flag on the executor, then sets all three states in one
 * main-thread post. Paths and backupAvailable are set before isLoading turns false, so the first
 * frame that shows the cards already has the new data. This function only ever sets isLoading to
 * false, so a caller that needs the loading state must set it to true itself.
 */
fun loadGeoFiles(
    manager: GeoDataManager,
    paths: MutableState<Map<String, String>>,
    isLoading: MutableState<Boolean>,
    backupAvailable: MutableState<Boolean>,
) {
    executor.execute {
        val currentPaths = manager.currentPaths()
        val hasBackup = manager.hasPreviousFiles()
        postToMain {
            paths.value = currentPaths
            backupAvailable.value = hasBackup
            isLoading.value = false
        }
    }
}

@Composable
fun GeoDataKeysSection(keyRows: List<Pair<String, GeoKeyRequirement>>) {
    val context = LocalContext.current
    // The language is read from loadSettings on every recomposition, and translate picks the title
    // and hint for that language, independently of the isRussian flag the parent screen uses.
    val language = loadSettings(context).language
    Spacer(modifier = Modifier.height(20.dp))
    AppText(translate(language, "geoDataKeysTitle"), 16, FontWeight.Bold)
    Spacer(modifier = Modifier.height(6.dp))
    HintText(translate(language, "geoDataKeysHint"), color = AppColors.muted)
    Spacer(modifier = Modifier.height(8.dp))
    // Each card shows only the key name; an empty list leaves just the title and the hint.
    for ((key, requirement) in keyRows) {
        SettingsCard {
            AppText(key, 14, FontWeight.Bold)
        }
    }
}
}
