/*
 * Lays out contact cards, opens links, and shows a full-screen story viewer built from the slides
 * cached for one language. ContactRow places up to two equal-width cards in a row, and each card
 * opens its own URL through openUrl. showLanguageDialog takes its slides, entry and subscription
 * from the BlockManager's cacheStore for defaultLanguage. A lifecycle observer, a one-second clock
 * and refreshTick drive the remember keys and a LaunchedEffect. Together they re-read that data on
 * resume, on every tick and after a slide is hidden, while a pause clears the transient status,
 * error and search state.
 */
package app.dodo.dalnetro.home

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.LocalOverscrollFactory
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.materialIcon
import androidx.compose.material.icons.materialPath
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
// import app.dodo.dalnetro.geo.t
// import app.dodo.dalnetro.ui.isAppHidden
import icons.GeodataIcons
import kotlinx.coroutines.delay
import app.layout.BlockManager
import app.layout.SubscriptionState
import android.graphics.Bitmap
import java.io.File

// ContactRow reads isAppHidden and geo.t, which are in no file; nothing calls it:
/*
@Composable
fun ContactRow(
    title: String?,
    subtitle: String?,
    containerColor: Color? = null,
    contentColor: Color? = null,
) {
    // The row is only shown while the local flag is set.
    if (!isAppHidden.current) return
    val context = LocalContext.current
    // Null when title is null. The second card uses this flag before its own check, so a Telegram
    // title with a web-site subtitle still marks the second card true.
    val isTelegramTitle = title?.let { isTelegramUrl(it) }

    Row(modifier = Modifier.fillMaxWidth()) {
        // Each card takes weight(1f), so a single card fills the row and two cards split it
        // evenly.
        if (title != null) {
            showInfoCard(
                GeodataIcons.supportIcon(),
                t("support"),
                isTelegramTitle ?: false,
                Modifier.weight(1f),
                containerColor,
                contentColor,
                { openUrl(context, title) },
            )
        }
        if (subtitle != null) {
            // The 8 dp gap is added only when both cards are present.
            if (title != null) {
                Spacer(modifier = Modifier.width(8.dp))
            }
            val icon = if (isTelegramUrl(subtitle)) {
                // Built once and cached on the icon holder.
                GeodataIcons.sendIcon ?: materialIcon(name = "Rounded.Send") {
                    materialPath {
                        moveTo(3.4f, 20.4f)
                        lineToRelative(17.45f, -7.48f)
                        curveToRelative(0.81f, -0.35f, 0.81f, -1.49f, 0.0f, -1.84f)
                        lineTo(3.4f, 3.6f)
                        curveToRelative(-0.66f, -0.29f, -1.39f, 0.2f, -1.39f, 0.91f)
                        lineTo(2.0f, 9.12f)
                        curveToRelative(0.0f, 0.5f, 0.37f, 0.93f, 0.87f, 0.99f)
                        lineTo(17.0f, 12.0f)
                        lineTo(2.87f, 13.88f)
                        curveToRelative(-0.5f, 0.07f, -0.87f, 0.5f, -0.87f, 1.0f)
                        lineToRelative(0.01f, 4.61f)
                        curveToRelative(0.0f, 0.71f, 0.73f, 1.2f, 1.39f, 0.91f)
                        close()
                    }
                }.also { GeodataIcons.sendIcon = it }
            } else {
                GeodataIcons.linkIcon()
            }
            showInfoCard(
                icon,
                t("bot_or_site"),
                isTelegramTitle ?: isTelegramUrl(subtitle),
                Modifier.weight(1f),
                containerColor,
                contentColor,
                { openUrl(context, subtitle) },
            )
        }
    }
}

*/

/**
 * FLAG_ACTIVITY_NEW_TASK allows the launch from a context that is not an Activity. runCatching
 * swallows any failure, such as no app handling the URL, so a tap then does nothing.
 */
fun openUrl(context: Context, url: String) {
    runCatching {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}

@Composable
internal fun showLanguageDialog(defaultLanguage: String?, languageCode: String, onClose: () -> Unit) {
    val context = LocalContext.current
    // remember keeps the same BlockManager instance across recompositions of the dialog.
    val blockManager = remember { BlockManager.getInstance(context) }
    val cacheStore = blockManager.cacheStore
    // serviceCount is a remember key below, so a change in it makes the entry and the slide list
    // be read again.
    val serviceCount = rememberServiceCount(cacheStore)
    var nowMs by remember {
        mutableLongStateOf(System.currentTimeMillis())
    }
    val selectedSlide = remember { mutableStateOf<String?>(null) }
    var selectedSlideId by selectedSlide
    var refreshTick by remember { mutableIntStateOf(0) }
    var isForeground by remember { mutableStateOf(true) }
    var languageState by remember { mutableStateOf<SubscriptionState?>(null) }
    var statusMessage by remember { mutableStateOf<String?>(null) }
    var isSearchFocused by remember { mutableStateOf(false) }
    var showSubscriptionDialog by remember { mutableStateOf(false) }
    var subscriptionError by remember { mutableStateOf<String?>(null) }

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on lifecycle, so the observer is re-registered if the owner changes. onDispose removes
    // it when the dialog leaves composition.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Bumping nowMs and refreshTick on resume re-filters the slides and reruns the
                // subscription effect.
                Lifecycle.Event.ON_RESUME -> {
                    isForeground = true
                    nowMs = System.currentTimeMillis()
                    refreshTick++
                }
                // While paused, the subscription effect returns early, so these cleared values
                // stay null until the next resume.
                Lifecycle.Event.ON_PAUSE -> {
                    isForeground = false
                    languageState = null
                    statusMessage = null
                    subscriptionError = null
                    isSearchFocused = false
                }
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
        }
    }

    // Ticks the clock once a second so expired patterns drop out of the list.
    LaunchedEffect(Unit) {
        // refresh runs once, before the clock starts. The loop ends only when the effect is
        // cancelled as the dialog leaves composition.
        blockManager.refresh(defaultLanguage)
        while (true) {
            delay(1000L)
            nowMs = System.currentTimeMillis()
        }
    }

    // Because nowMs changes every second, the entry is read again at least once a second.
    val entry = remember(serviceCount, nowMs) {
        cacheStore.entryFor(defaultLanguage)
    }
    val items = remember(serviceCount, nowMs) {
        // The comparison is strict, so a pattern is dropped at its exact expiry. For example,
        // expiresAt of 10 000 ms with nowMs of 10 000 removes it.
        cacheStore.patternsFor(defaultLanguage).filter { it.expiresAt.toEpochMillis() > nowMs }
    }

    // Falls back to the first live slide when nothing is selected or the selected slide has
    // expired. It is null when the list is empty.
    val selectedPattern = items.firstOrNull { it.id == selectedSlideId } ?: items.firstOrNull()
    // Any change to the entry's id, version or timestamps gives a new key and reruns the effect
    // below. With no entry the key is "none".
    val entryKey = entry?.let {
        "${it.providerId}:${it.host}:${it.generatedAt.toIsoString()}:${it.expiresAt.toIsoString()}"
    } ?: "none"

    // Reruns when the entry changes, the selected slide's content changes, the foreground flag
    // flips or refreshTick is bumped.
    LaunchedEffect(entryKey, selectedPattern?.contentKey(), isForeground, refreshTick) {
        val pattern = selectedPattern ?: return@LaunchedEffect
        if (!isForeground) return@LaunchedEffect
        // A new subscription read resets the status and error. When there is no subscription,
        // search and the subscription dialog are also closed.
        languageState = cacheStore.subscriptionFor(defaultLanguage, pattern.id)
        statusMessage = null
        subscriptionError = null
        if (languageState == null) {
            isSearchFocused = false
            showSubscriptionDialog = false
        }
    }

    // The selected story's media (loadStoryMedia): loaded when the story, the foreground flag or
    // the retry signal changes; a loaded story is marked viewed.
    val coverBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val coverFile = remember { mutableStateOf<File?>(null) }
    val mediaLoading = remember { mutableStateOf(false) }
    val mediaError = remember { mutableStateOf<Boolean?>(false) }
    val shownKey = remember { mutableStateOf<String?>(null) }
    val resumed = remember { mutableStateOf(true) }
    resumed.value = isForeground
    val retrySignal = remember { mutableIntStateOf(0) }
    LaunchedEffect(selectedPattern?.contentKey(), isForeground, retrySignal.intValue) {
        loadStoryMedia(selectedPattern, mediaError, resumed, mediaLoading, shownKey, coverBitmap, coverFile, cacheStore, defaultLanguage.orEmpty())
    }

    // Turning off the platform default width lets the dialog span the full screen width.
    // decorFitsSystemWindows false lets its content draw under the system bars.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        // Providing null as the overscroll factory turns off the overscroll effect for scrollables
        // inside the viewer.
        CompositionLocalProvider(
            LocalOverscrollFactory provides null
        ) {
            StoryViewerContent(
                story = selectedPattern,
                onClick = onClose,
                languageTag = languageCode,
                stories = items,
                loader = cacheStore,
                selectedId = defaultLanguage.orEmpty(),
                profile = entry,
                coverBitmap = coverBitmap,
                coverFile = coverFile,
                isLoading = mediaLoading,
                mediaFailed = mediaError,
                retrySignal = retrySignal,
                pendingState = selectedSlide,
                actions = blockManager
            )
        }
    }
}
