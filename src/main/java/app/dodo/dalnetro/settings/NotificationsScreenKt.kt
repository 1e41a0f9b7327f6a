/*
 * Compose screens for the settings area: a notification inbox with enable and disable controls, a
 * diagnostic log viewer with share and clear actions, a diagnostic-reporting switch, and a
 * notification-analytics consent switch with its prompt dialog. Each screen gets a singleton store
 * through the context and keeps remembered copies of its values. It reads them again when a
 * listener added in a DisposableEffect fires, or right after the screen writes a change itself.
 * Switches never write directly. They set a pending value that opens a confirmation dialog, and
 * only that dialog's confirm button performs the write.
 */
@file:JvmName("NotificationsScreenKt")
package app.dodo.dalnetro.settings

import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import app.dodo.dalnetro.geo.AquaDangerDialog
import app.dodo.dalnetro.geo.AquaPage
import app.dodo.dalnetro.geo.AquaPrimaryAction
import app.dodo.dalnetro.geo.AquaSwitchRow
import app.dodo.dalnetro.geo.AquaText
import app.dodo.dalnetro.geo.AquaTextButton
// import app.dodo.dalnetro.geo.OverlayScreen
import app.dodo.dalnetro.ui.AquaColors
import app.dodo.dalnetro.ui.AquaTopBar
import app.dodo.dalnetro.ui.LocalPreviewMode
import app.dodo.dalnetro.ui.bottomBarPadding
import app.dodo.dalnetro.ui.contentWidth
import app.dodo.dalnetro.ui.uiString
import core.AppContainer
import core.SettingsTexts
// The first commit's logs and reporting pages' imports (in no file):
/*
import diagnostics.DiagnosticLogCenter
import diagnostics.LocalizedText
*/
import icons.AquaIcons
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
// The inbox's repository is the remote notification manager, its texts the notification table
import actions2.RemoteNotificationManager as NotificationRepository
import actions2.LocaleStrings as NotificationTexts
// import support.diagnosticReportingSettings

/**
 * One worker thread shared at top level. Tasks submitted to it run one at a time, in the order
 * they were submitted.
 */
@JvmField val executor: ExecutorService = Executors.newSingleThreadExecutor()

/**
 * Shows the notification inbox. refreshTick is the only invalidation key. Every path that may
 * change repository state increments it: the listener callback (the permission result too), returning
 * from settings, mark read, mark all read and disable. Each increment recomputes the three
 * remember(refreshTick) snapshots on the next composition. The date and time formatters are keyed
 * on language only.
 */
@Composable
fun notificationsScreen(language: String, onBack: () -> Unit) {
    val context = LocalContext.current
    // remember without a key keeps one repository reference for the life of this composition. The
    // listener below is therefore added to and removed from the same object.
    val repository = remember { NotificationRepository.getInstance(context) }
    // Bumped whenever the repository changes so the remembered snapshots below are re-read.
    var refreshTick by remember { mutableIntStateOf(0) }

    // Keyed on Unit, so the listener is added once when the screen enters composition and removed
    // when it leaves. The same lambda instance must reach removeListener, which is why it is held
    // in a local.
    DisposableEffect(Unit) {
        val listener = { refreshTick++ }
        repository.addListener(listener)
        onDispose { repository.removeListener(listener) }
    }

    // These reads run during composition and repeat only when refreshTick changes. For example,
    // tick 3 -> 4 re-reads the items, the enabled flag and the unread count together. Between
    // bumps the screen shows the values captured at the last bump.
    val notificationItems = remember(refreshTick) { repository.cachedNotificationItems }
    val enabled = remember(refreshTick) { repository.notificationsEnabled() }
    val unreadNotificationCount = remember(refreshTick) { repository.unreadNotificationCount() }
    // Rebuilt on every composition, but only the dateFormat block uses it, and that block runs
    // again only when language changes.
    val locale = Locale.forLanguageTag(language)
    val dateFormat = remember(language) { DateFormat.getDateInstance(DateFormat.MEDIUM, locale) }
    // The time format follows the device's 12/24-hour setting through the context, not language.
    // Only the date part follows the chosen locale.
    val timeFormat = remember(language) { android.text.format.DateFormat.getTimeFormat(context) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AquaColors.Background, RectangleShape),
    ) {
        AquaTopBar(NotificationTexts.text("notifications_title", language), onBack)

        // weight(1f) gives this box all the height left under the top bar. The navigation-bar
        // inset padding keeps the last row above the system navigation bar.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .contentWidth()
                .windowInsetsPadding(WindowInsets.navigationBars)
                .padding(12.dp),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .bottomBarPadding()
                    .padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 16.dp),
            ) {
                // The enable card is skipped in preview mode and whenever the enabled snapshot is
                // true. Previews therefore render without depending on permission state.
                if (!LocalPreviewMode.current && !enabled) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(18.dp))
                            .background(AquaColors.Card, RectangleShape)
                            .border(0.8.dp, AquaColors.Outline, RoundedCornerShape(18.dp))
                            .padding(14.dp),
                    ) {
                        AquaText(
                            NotificationTexts.text("notifications_enable_hint", language),
                            12,
                            FontWeight.Normal,
                            AquaColors.TextSecondary,
                            1.4f,
                        )
                        Spacer(modifier = Modifier.height(12.dp))
                        AquaPrimaryAction(
                            NotificationTexts.text("notification_enable", language),
                            {
                                // The opt-in is stored and, on Android 13 (API 33) and later, the
                                // system asks for POST_NOTIFICATIONS while it is missing
                                // (MainActivity.requestNotifications; the listener re-reads).
                                // Earlier versions have no such permission, so the user is sent to
                                // this app's notification settings page too.
                                (context as app.dodo.dalnetro.MainActivity).requestNotifications()
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the
                                    // context is not an Activity.
                                    context.startActivity(
                                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    )
                                    // The bump happens right away while the settings page is
                                    // opening, so the re-read reflects the state before the user
                                    // acts there. A change made on that page shows up only after
                                    // another bump.
                                    refreshTick++
                                }
                            },
                            Modifier.fillMaxWidth(),
                            icon = Icons.Outlined.NotificationsActive,
                        )
                    }
                    // Keeps a fixed gap between the enable card and the header row. The gap is
                    // skipped together with the card.
                    Spacer(modifier = Modifier.height(12.dp))
                }

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(40.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // With no items the header shows the empty title. Otherwise it shows the item
                    // count as digits, for example 3 items -> "3".
                    AquaText(
                        if (notificationItems.isEmpty()) NotificationTexts.text("notifications_empty_title", language)
                        else notificationItems.size.toString(),
                        12,
                        FontWeight.SemiBold,
                        AquaColors.TextSecondary,
                        null,
                        Modifier.weight(1f),
                    )

                    // Shown only while the unread-count snapshot is positive. After marking, the
                    // bump re-reads the count, and the button disappears once the re-read count is
                    // zero.
                    if (unreadNotificationCount > 0) {
                        AquaTextButton(
                            NotificationTexts.text("notifications_mark_all_read", language),
                            {
                                repository.markAllNotificationsRead()
                                refreshTick++
                            },
                        )
                    }
                }

                Spacer(modifier = Modifier.height(4.dp))

                // weight(1f) lets the empty state take all remaining height, so the icon and
                // message sit centred between the header and the footer.
                if (notificationItems.isEmpty()) {
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .padding(horizontal = 24.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Icon(
                            AquaIcons.notifications,
                            null,
                            Modifier.size(44.dp),
                            AquaColors.TextSecondary,
                        )
                        Spacer(modifier = Modifier.height(12.dp))
                        AquaText(
                            NotificationTexts.text("notifications_empty_message", language),
                            13,
                            FontWeight.Medium,
                            AquaColors.TextSecondary,
                            1.4f,
                            textAlign = TextAlign.Center,
                        )
                    }
                } else {
                    // A plain scrolling Column rather than a lazy list, so every item is composed
                    // at once. Items appear in the order of cachedNotificationItems.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .verticalScroll(rememberScrollState())
                            .padding(bottom = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        for (item in notificationItems) {
                            val shape = RoundedCornerShape(18.dp)
                            // Unread items get a light cyan tint at 9% alpha and a DeepOcean dot.
                            // Read items use the plain card colour and a grey dot.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(shape)
                                    .background(
                                        if (item.isRead) AquaColors.Card
                                        else AquaColors.Cyan.copy(alpha = 0.09f)
                                    )
                                    .border(0.8.dp, AquaColors.Outline, shape)
                                    .clickable {
                                        // Tapping any item, read or not, calls
                                        // markNotificationRead and then bumps refreshTick so the
                                        // tint, dot, count and mark-all button are re-read.
                                        repository.markNotificationRead(item)
                                        refreshTick++
                                    }
                                    .padding(14.dp),
                            ) {
                                // Read/unread marker
                                Box(
                                    modifier = Modifier
                                        .padding(top = 6.dp)
                                        .size(8.dp)
                                        .background(
                                            if (item.isRead) AquaColors.TextSecondary else AquaColors.DeepOcean,
                                            CircleShape,
                                        ),
                                )
                                Spacer(modifier = Modifier.width(12.dp))
                                Column(modifier = Modifier.weight(1f)) {
                                    AquaText(item.title, 14, FontWeight.SemiBold)

                                    // The body text and its spacer are skipped for an empty body,
                                    // which keeps title-only notifications compact.
                                    if (item.body.isNotEmpty()) {
                                        Spacer(modifier = Modifier.height(5.dp))
                                        AquaText(
                                            item.body,
                                            12,
                                            FontWeight.Medium,
                                            AquaColors.TextSecondary,
                                            1.4f,
                                        )
                                    }

                                    Spacer(modifier = Modifier.height(7.dp))
                                    // sentAt is turned into epoch milliseconds for java.util.Date,
                                    // the type both formatters take.
                                    val date = Date(item.receivedDate!!.toEpochMillis())
                                    // timeSource decides the label. tap_observed gets an "opened"
                                    // prefix, legacy_sent_time gets a "sent" prefix, and any other
                                    // value shows the bare time. Only "ru" selects Russian; every
                                    // other language gets English.
                                    val prefix = when (item.timeSource) {
                                        "tap_observed" -> if (language == "ru") "Открыто: " else "Opened: "
                                        "legacy_sent_time" -> if (language == "ru") "Отправлено: " else "Sent: "
                                        else -> ""
                                    }
                                    // Example: language "en" with tap_observed gives "Opened: "
                                    // plus the medium date, " • ", and the time in device format.
                                    AquaText(
                                        prefix + dateFormat.format(date) + " • " + timeFormat.format(date),
                                        10,
                                        FontWeight.Light,
                                        AquaColors.TextSecondary,
                                    )
                                }
                            }
                        }
                    }
                }

                // The disable hint and button appear only while the enabled snapshot is true.
                // Tapping disable writes false and bumps refreshTick, and the re-read enabled
                // value then decides whether this footer or the enable card is shown.
                if (enabled) {
                    Spacer(modifier = Modifier.height(8.dp))
                    val disableHint = NotificationTexts.text("notifications_disable_hint", language)
                    AquaText(
                        disableHint,
                        10,
                        FontWeight.Medium,
                        AquaColors.TextSecondary,
                        1.35f,
                        Modifier.fillMaxWidth(),
                        TextAlign.Center,
                    )

                    Box(
                        modifier = Modifier.fillMaxWidth(),
                        contentAlignment = Alignment.Center,
                    ) {
                        AquaTextButton(
                            NotificationTexts.text("notifications_disable", language),
                            {
                                repository.updateNotificationsEnabled(false)
                                refreshTick++
                            },
                            color = AquaColors.DeepOcean,
                        )
                    }
                }
            }
        }
    }
}

// The first commit's logs and diagnostic reporting pages: DiagnosticLogCenter and
// diagnosticReportingSettings are in no file (SystemScreens draws the logs page with its reporting):
/*
/**
 * Loads the whole diagnostic log text off the main thread and shows it with share and clear
 * actions. reloadRequested is the trigger. It starts true so the first composition loads, and the
 * clear action sets it true again. The effect resets it to false at the end. That reset restarts
 * the effect, but the early return makes that run do nothing.
 */
@Composable
fun logsScreen(
    language: String,
    toast: (String) -> Unit,
    onOpenReporting: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Kept without a key, so load, share and clear all use one log store instance.
    val logStore = remember { DiagnosticLogCenter.getInstance(context) }
    val isLoading = remember { mutableStateOf(false) }
    val logText = remember { mutableStateOf("") }
    // Stays true until the first load finishes. The loading text is tied to it, so later reloads
    // keep showing the current content instead of a loading line.
    val isFirstLoad = remember { mutableStateOf(true) }
    val loadFailed = remember { mutableStateOf(false) }
    val confirmClear = remember { mutableStateOf(false) }
    val reloadRequested = remember { mutableStateOf(true) }
    val isSharing = remember { mutableStateOf(false) }

    // Restarts whenever reloadRequested changes value. A restart cancels any load still running
    // from the previous key.
    LaunchedEffect(reloadRequested.value) {
        if (!reloadRequested.value) return@LaunchedEffect
        isLoading.value = true
        // readAll runs on the IO dispatcher. runCatching turns a thrown exception into a failed
        // Result, so the effect still reaches its final assignments.
        val result = withContext(Dispatchers.IO) { runCatching { logStore.readAll() } }
        // On failure the text becomes empty and loadFailed is set. The error branch below is
        // checked before the empty branch, so the error message wins.
        logText.value = result.getOrDefault("")
        loadFailed.value = result.isFailure
        isFirstLoad.value = false
        isLoading.value = false
        reloadRequested.value = false
    }

    // Whitespace at both ends is dropped. A log made only of blank lines therefore counts as empty
    // and cannot be shared.
    val logs = logText.value.trim()

    OverlayScreen(LocalizedText.pick(language, "Логи", "Logs"), onBack) {
        AquaTextButton(uiString(language, "logsOpenReporting"), onOpenReporting)
        Spacer(modifier = Modifier.height(8.dp))

        // Branch order matters. The loading text shows only during the first load, then a failed
        // load shows the share-error text, then an empty log shows the no-logs text, and otherwise
        // the trimmed log itself is shown.
        when {
            isLoading.value && isFirstLoad.value ->
                AquaText(uiString(language, "logsLoading"), 12, FontWeight.Medium, AquaColors.TextSecondary)
            loadFailed.value ->
                AquaText(uiString(language, "shareError"), 12, FontWeight.Medium, AquaColors.TextSecondary)
            logs.isEmpty() ->
                AquaText(uiString(language, "aquaLogCenterNoLogs"), 12, FontWeight.Medium, AquaColors.TextSecondary)
            else ->
                AquaText(logs, 10, FontWeight.Light, AquaColors.TextSecondary)
        }

        Spacer(modifier = Modifier.height(8.dp))

        AquaTextButton(
            uiString(language, "logShare"),
            {
                // Sharing with no log text, or while isSharing is set, shows the share-error toast
                // instead of calling share.
                if (logs.isEmpty() || isSharing.value) {
                    toast(uiString(language, "shareError"))
                } else {
                    isSharing.value = true
                    logStore.share(context, logs)
                    isSharing.value = false
                }
            },
        )
        AquaTextButton(uiString(language, "logClear"), { confirmClear.value = true })

        if (confirmClear.value) {
            // text is an empty slot, so this dialog shows only its title and the two buttons.
            AquaDangerDialog(
                onDismiss = { confirmClear.value = false },
                title = uiString(language, "logClear"),
                confirmButton = {
                    AquaTextButton(
                        uiString(language, "aquaConfirm"),
                        {
                            // The dialog closes first. The store is then cleared and the shown
                            // text emptied at once. Because isFirstLoad is already false, the
                            // reload triggered next shows no loading line while it re-reads what
                            // the store holds.
                            confirmClear.value = false
                            logStore.clear()
                            logText.value = ""
                            reloadRequested.value = true
                            toast(uiString(language, "logCleared"))
                        },
                    )
                },
                dismissButton = {
                    AquaTextButton(uiString(language, "aquaCancel"), { confirmClear.value = false })
                },
                text = {},
            )
        }
    }
}

/**
 * Shows one switch for diagnostic reporting. Its checked state is updated only by the change
 * listener, not by the confirm action. Toggling the switch records the requested value in
 * pendingChange. A confirmation dialog then appears, and only its confirm button writes the
 * setting and sets a status line.
 */
@Composable
fun diagnosticReportingScreen(
    language: String,
    toast: (String) -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val settings = remember { diagnosticReportingSettings(context) }
    // Read once when first composed. After that, only the listener below changes it.
    val enabled = remember { mutableStateOf(settings.isDiagnosticReportingEnabled()) }
    // null means no dialog is shown. true or false is the value the user asked for.
    val pendingChange = remember { mutableStateOf<Boolean?>(null) }
    val isBusy = remember { mutableStateOf(false) }
    val statusText = remember { mutableStateOf<String?>(null) }

    // Keyed on Unit so the listener is added once and removed on leave. The stored lambda lets
    // removeChangeListener receive the same instance.
    DisposableEffect(Unit) {
        val listener = { enabled.value = settings.isDiagnosticReportingEnabled() }
        settings.addChangeListener(listener)
        onDispose { settings.removeChangeListener(listener) }
    }

    val reportingTitle = LocalizedText.pick(
        language,
        "Отправка диагностики",
        "Diagnostic reporting",
    )

    OverlayScreen(reportingTitle, onBack, false, PaddingValues(16.dp)) {
        AquaSwitchRow(
            title = uiString(language, "settingsDiagnosticReporting"),
            description = uiString(language, "settingsDiagnosticReportingDescription"),
            checked = enabled.value,
            onCheckedChange = { requested ->
                if (!isBusy.value) {
                    // Ignored while isBusy is set. The switch itself does not move until enabled
                    // changes.
                    pendingChange.value = requested
                }
            },
        )

        // Absent until the first confirmed change. After that the last status message stays in
        // cyan for as long as the screen is composed.
        statusText.value?.let { message ->
            AquaText(message, 12, FontWeight.Medium, AquaColors.Cyan)
        }
    }

    // The dialog is composed after OverlayScreen and is driven by pendingChange. onConfirm clears
    // pendingChange first, so the dialog closes, and then writes target. The status key follows
    // target, for example target false -> settingsDiagnosticReportingDisabled. Cancel or dismiss
    // only clears pendingChange, leaving the setting untouched.
    pendingChange.value?.let { target ->
        val onConfirm = {
            pendingChange.value = null
            isBusy.value = true
            settings.setDiagnosticReportingEnabled(target)
            statusText.value = uiString(
                language,
                if (target) "settingsDiagnosticReportingEnabled" else "settingsDiagnosticReportingDisabled",
            )
            isBusy.value = false
        }
        // Enabling reuses the screen title. Disabling asks whether to stop reporting and delete
        // reports, and its body text and DeepOcean confirm colour mark it as the destructive path.
        val dialogTitle = if (target) {
            LocalizedText.pick(
                language,
                "Отправка диагностики",
                "Diagnostic reporting",
            )
        } else {
            LocalizedText.pick(
                language,
                "Отключить и удалить отчёты?",
                "Stop reporting and delete reports?",
            )
        }
        AquaDangerDialog(
            onDismiss = { pendingChange.value = null },
            title = dialogTitle,
            confirmButton = {
                AquaTextButton(
                    uiString(language, "aquaConfirm"),
                    onConfirm,
                    color = if (target) AquaColors.Cyan else AquaColors.DeepOcean,
                )
            },
            dismissButton = {
                AquaTextButton(uiString(language, "aquaCancel"), { pendingChange.value = null })
            },
            text = {
                AquaText(
                    uiString(
                        language,
                        if (target) "settingsDiagnosticReportingDescription" else "settingsStopReportingDeleteData",
                    ),
                    13,
                    FontWeight.Medium,
                    AquaColors.TextSecondary,
                )
            },
        )
    }
}

*/

/**
 * Consent dialog whose accept and decline buttons report true or false through onAnswer. onDismiss
 * does nothing, so the dialog stays until the caller stops composing it, which
 * notificationsSettingsPage does by clearing pendingConsent inside onAnswer.
 * usePlatformDefaultWidth = false lifts the platform's default dialog width limit.
 */
@Composable
fun analyticsPromptDialog(language: String, onAnswer: (Boolean) -> Unit) {
    AquaDangerDialog(
        onDismiss = {},
        title = uiString(language, "providerAnalyticsPromptTitle"),
        confirmButton = {
            AquaTextButton(uiString(language, "aquaPrivacyAccept"), { onAnswer(true) })
        },
        dismissButton = {
            AquaTextButton(uiString(language, "aquaPrivacyDecline"), { onAnswer(false) })
        },
        text = {
            AquaText(
                uiString(language, "providerAnalyticsPromptMessage"),
                13,
                FontWeight.Medium,
                AquaColors.TextSecondary,
            )
        },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    )
}

/**
 * Switch for notification analytics consent, backed by the AppContainer settings. Turning the
 * switch on opens the consent prompt, and turning it off opens a withdraw confirmation. Both paths
 * write through updateNotificationAnalyticsConsent and then read the stored value back instead of
 * using the requested one.
 */
@Composable
fun notificationsSettingsPage(language: String) {
    val context = LocalContext.current
    val repository = remember { AppContainer.get(context).settings }
    // The switch compares this with == true, so any value other than true shows as off.
    val notificationAnalyticsConsent = remember { mutableStateOf(repository.notificationAnalyticsConsent()) }
    val isSaving = remember { mutableStateOf(false) }
    // true: ask for consent, false: confirm withdrawing it, null: no dialog
    val pendingConsent = remember { mutableStateOf<Boolean?>(null) }

    // Keeps the switch in step with consent changes made elsewhere. The stored lambda is what gets
    // removed on dispose.
    DisposableEffect(Unit) {
        val listener = { notificationAnalyticsConsent.value = repository.notificationAnalyticsConsent() }
        repository.addChangeListener(listener)
        onDispose { repository.removeChangeListener(listener) }
    }

    AquaPage(null) {
        AquaSwitchRow(
            title = uiString(language, "aquaNotificationsTitle"),
            description = uiString(language, "aquaNotificationsDescription"),
            checked = notificationAnalyticsConsent.value == true,
            onCheckedChange = { requested ->
                if (!isSaving.value) {
                    // A request made while isSaving is set is dropped, so a second dialog cannot
                    // open mid-write.
                    pendingConsent.value = requested
                }
            },
        )
    }

    // Accepting stores true and declining stores false. In both cases pendingConsent is cleared
    // before the write, so the prompt closes, and the shown value is re-read from the repository.
    if (pendingConsent.value == true) {
        analyticsPromptDialog(language) { accepted ->
            pendingConsent.value = null
            isSaving.value = true
            repository.updateNotificationAnalyticsConsent(accepted)
            notificationAnalyticsConsent.value = repository.notificationAnalyticsConsent()
            isSaving.value = false
        }
    }
    // Confirming the withdrawal always stores false. Cancel or dismiss only closes the dialog, so
    // the switch keeps its earlier checked state.
    if (pendingConsent.value == false) {
        AquaDangerDialog(
            onDismiss = { pendingConsent.value = null },
            title = SettingsTexts.analyticsStopTitle.forLanguage(language),
            confirmButton = {
                AquaTextButton(
                    uiString(language, "aquaConfirm"),
                    {
                        pendingConsent.value = null
                        isSaving.value = true
                        repository.updateNotificationAnalyticsConsent(false)
                        notificationAnalyticsConsent.value = repository.notificationAnalyticsConsent()
                        isSaving.value = false
                    },
                )
            },
            dismissButton = {
                AquaTextButton(uiString(language, "aquaCancel"), { pendingConsent.value = null })
            },
            text = {
                AquaText(
                    uiString(language, "aquaNotificationsAnalyticsStopMessage"),
                    13,
                    FontWeight.Medium,
                    AquaColors.TextSecondary,
                )
            },
        )
    }
}

/**
 * Queues action on the main looper and returns Handler.post's result: true if the runnable was
 * placed in the queue, false otherwise, for example while that looper is quitting. The action is
 * never run inline, even when this is called from the main thread.
 */
fun postOnMainThread(action: () -> Unit): Boolean {
    return Handler(Looper.getMainLooper()).post { action() }
}
