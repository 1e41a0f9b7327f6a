/*
 * Draws the story viewer as a composable body: invoke takes a composer and change flags and emits
 * one padded column. The column holds a header with a title and a close button, then either the
 * selected story or an empty-state panel. With a story, it adds one progress bar per entry in
 * stories, a row with the owner, expiry and position, a media box, the title and caption, and
 * previous and next buttons. Without a story, it shows the fetch status from loader and a refresh
 * button. The click actions built here are stored between passes and rebuilt only when the values
 * they capture change.
 */
package app.dodo.dalnetro.home

import app.common.Utils
import app.layout.PatternState
import app.layout.CacheEntry
import app.layout.CacheStore
import app.layout.BlockManager
import app.layout.BrandingStrings
import app.dodo.dalnetro.ui.ThemeColors

import android.graphics.Bitmap
import android.widget.VideoView

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoStories
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.SyncProblem
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * invoke never assigns any of these values. A null story switches to the empty-state panel, and a
 * null profile switches the owner name to a fallback. coverBitmap, coverFile, isLoading and
 * mediaFailed are read through value. retrySignal, pendingState, listState and actions are only
 * handed on to the click actions.
 */
@Composable
internal fun StoryViewerContent(
    story: PatternState?,
    onClick: () -> Unit,
    languageTag: String,
    stories: List<PatternState>,
    loader: CacheStore,
    selectedId: String,
    profile: CacheEntry?,
    coverBitmap: MutableState<Bitmap?>,
    coverFile: MutableState<File?>,
    isLoading: MutableState<Boolean>,
    mediaFailed: MutableState<Boolean?>,
    retrySignal: MutableIntState,
    pendingState: MutableState<String?>,
    actions: BlockManager,
) {
    val white = Color.White
    // The outer column is set up with a spacing of 14f and the alignStart value. The 16f
    // step on rootModifier belongs to this outermost node only.
    Column(
        modifier = Modifier.fillMaxSize().background(Color.Black).systemBarsPadding().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Header: title and close button
        Box(Modifier.fillMaxWidth()) {
            // The title text is looked up by language tag on every pass. It is drawn white at size
            // 17 with the alignCenter placement inside the header box.
            Text(BrandingStrings.localize(languageTag, "viewerTitle"), Modifier.align(Alignment.Center), color = white, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            // onClick from the constructor is wired directly to the close button, and this is the
            // only use of onClick in invoke.
            TextButton(onClick, Modifier.align(Alignment.CenterEnd)) { Text(BrandingStrings.localize(languageTag, "close"), color = white) }
        }
        // A non-null story picks the full viewer, and a null story falls through to the
        // empty-state panel.
        if (story != null) {
            // One progress bar per story: current is opaque, others dimmed by state
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                for (item in stories) {
                    // For example, take stories A, B and C where B is current and selectedId has
                    // seen A. A gets 0.5, B gets 1.0 and C gets 0.2. Matching is by id, so a
                    // different object with the same id as story still counts as current.
                    val alpha = if (item.id == story.id) 1.0F else if (loader.isSeen(selectedId, item)) 0.5F else 0.2F
                    Box(Modifier.weight(1f).height(3.dp).clip(RoundedCornerShape(2.dp)).background(white.copy(alpha = alpha)))
                }
            }
            // Owner name, expiry time and position
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // The name falls back to a fixed default when profile, its info or the name is
                    // null. An empty name string is kept as it is.
                    Text(profile?.branding?.displayName ?: "Nimbus", color = white, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    // expiresAt is turned into epoch milliseconds and then into an Instant. That
                    // Instant is formatted as a SHORT localized time in the locale built from
                    // languageTag and in the device's default zone.
                    val expiryTime = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(Locale.forLanguageTag(languageTag)).withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(story.expiresAt.toEpochMillis()))
                    Text(Utils.concat3(BrandingStrings.localize(languageTag, "until"), " ", expiryTime), color = white.copy(alpha = 0.7F), fontSize = 12.sp)
                }
                // One-based position of the current story; 0 when it is not in the list
                val position = stories.indexOfFirst { it.id == story.id } + 1
                Text("$position / ${stories.size}", color = white, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            }
            // Media area
            // The media box gets weight(1f, false). It takes a share of the column's free height
            // but is not forced to fill it.
            Box(
                Modifier.fillMaxWidth().weight(1f, false).aspectRatio(0.5625F).clip(RoundedCornerShape(22.dp))
                    .background(white.copy(alpha = 0.05F)).semantics { contentDescription = story.description },
                contentAlignment = Alignment.Center,
            ) {
                // Both values are read once, so one pass works with a single snapshot. The
                // branches are tried in order: bitmap, file, loading, failure, placeholder.
                val bitmap = coverBitmap.value
                val file = coverFile.value
                if (bitmap != null) {
                    Image(bitmap.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                } else if (file != null) {
                    // A file with no decoded bitmap (a video) plays muted in a VideoView inside the
                    // same media box (SwitchFunction2 kind 13).
                    AndroidView({ context -> VideoView(context).apply { setOnPreparedListener(MutedPlayerListener()); setVideoPath(file.path) } }, Modifier.fillMaxSize())
                } else if (isLoading.value) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(Modifier.size(52.dp), color = white, strokeWidth = 4.dp)
                        Spacer(Modifier.height(12.dp))
                        Text(BrandingStrings.localize(languageTag, "loadingStory"), color = white.copy(alpha = 0.75F), fontSize = 14.sp)
                    }
                } else if (mediaFailed.value == true) {
                    // The failure state is reached only when there is no bitmap or file and
                    // isLoading is false. It stacks the icon, the mediaFailed text and a retry
                    // button, with a 12f spacer between each.
                    Column(Modifier.padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(Icons.Rounded.SyncProblem, null, Modifier.size(36.dp), tint = white)
                        Spacer(Modifier.height(12.dp))
                        Text(BrandingStrings.localize(languageTag, "mediaFailed"), color = white, fontSize = 14.sp)
                        Spacer(Modifier.height(12.dp))
                        TextButton({ retrySignal.intValue++ }) { Text(BrandingStrings.localize(languageTag, "retry"), color = white) }
                    }
                } else {
                    // This branch is reached when there is no bitmap or file, isLoading is false
                    // and mediaFailed is false. It shows a placeholder icon at 0.5 alpha and a
                    // load button.
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(Icons.Rounded.Image, null, Modifier.size(36.dp), tint = white.copy(alpha = 0.5F))
                        Spacer(Modifier.height(12.dp))
                        TextButton({ retrySignal.intValue++ }) { Text(BrandingStrings.localize(languageTag, "show"), color = white) }
                    }
                }
            }
            // Story title and caption
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(story.title, color = white, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                // The caption node is emitted only when the caption has at least one character.
                if (story.caption.length > 0) {
                    Text(story.caption, color = white, fontSize = 15.sp, maxLines = 6)
                }
                // This failure line depends only on mediaFailed, not on which media branch ran.
                if (mediaFailed.value == true) {
                    Text(BrandingStrings.localize(languageTag, "mediaFailed"), color = ThemeColors.errorColor(), fontSize = 12.sp)
                }
            }
            // Previous / next navigation
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // hasPrevious is false only when the current story's id matches the first entry.
                val hasPrevious = stories.firstOrNull()?.id != story.id
                TextButton({ selectNextItem(stories, story, coverBitmap, coverFile, pendingState, -1) }, enabled = hasPrevious) {
                    Text(BrandingStrings.localize(languageTag, "back"), color = white)
                }
                // The element with weight 1 takes all free width in the row, so previous sits at
                // the start and next at the end.
                Spacer(Modifier.weight(1f))
                // For example, with stories A, B and C: when C is current, lastOrNull is C, so
                // hasNext is false; when B is current, hasNext is true.
                val hasNext = stories.lastOrNull()?.id != story.id
                TextButton({ selectNextItem(stories, story, coverBitmap, coverFile, pendingState, 1) }, enabled = hasNext) {
                    Text(BrandingStrings.localize(languageTag, "next"), color = white)
                }
            }
        } else {
            // No story selected: status text and refresh button
            Spacer(Modifier.weight(1f))
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Rounded.AutoStories, null, Modifier.size(36.dp), tint = white)
                // loader.lock is held only while activeFetches is checked. The key is fetching
                // when any fetch is active and none otherwise.
                val statusKey: String = synchronized(loader.lock) {
                    if (loader.activeFetches.isNotEmpty()) "fetching" else "none"
                }
                Text(BrandingStrings.localize(languageTag, statusKey), color = white, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                // The noneHint text is always shown in this branch at 0.7 alpha, whichever status
                // key was chosen.
                Text(BrandingStrings.localize(languageTag, "noneHint"), color = white.copy(alpha = 0.7F), fontSize = 14.sp)
                // The refresh action fetches the subscription's feed again on the executor.
                TextButton({ TimedActionRunner(actions, loader, selectedId).invoke() }) {
                    Text(BrandingStrings.localize(languageTag, "update"), color = white)
                }
                // The error line reflects loader.lastFetchFailed as read on this pass, and it
                // appears under the refresh button only while that flag is true.
                if (loader.lastFetchFailed) {
                    Text(BrandingStrings.localize(languageTag, "error"), color = ThemeColors.errorColor(), fontSize = 12.sp)
                }
            }
            Spacer(Modifier.weight(1f))
        }
    }
}

/**
 * Steps the selection by step (ListUpdateRunner 0 is previous, 1 next): stepping past either end
 * leaves everything as it was; otherwise the old story's media is cleared and the next id is
 * selected.
 */
private fun selectNextItem(
    items: List<PatternState>,
    selected: PatternState?,
    coverBitmap: MutableState<Bitmap?>,
    coverFile: MutableState<File?>,
    selectedEntry: MutableState<String?>,
    step: Int,
) {
    val index = items.indexOfFirst { it.id == selected?.id }
    val nextItem = items.getOrNull(index + step) ?: return
    coverBitmap.value = null
    coverFile.value = null
    selectedEntry.value = nextItem.id
}
