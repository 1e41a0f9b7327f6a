/*
 * Shared helpers for the home screen: a suspend retry wrapper around CacheStore queries, a JSON
 * string reader, and Compose pieces for rows, avatars and bottom sheets. Two composables turn
 * outside sources into Compose state, one by collecting a flow in a LaunchedEffect and one by
 * registering a count listener in a DisposableEffect. Each first seeds its state from the source's
 * current value. buildServerItems flattens groups and their servers into one mixed list of header,
 * server and empty rows. The sheets only host ActionContent and PhotoEditContent and pass the
 * callbacks through.
 */
package app.dodo.dalnetro.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dodo.dalnetro.geo.GeoSource
import app.dodo.dalnetro.geo.ProbeScheduler
import app.dodo.dalnetro.ui.ThemeColors
import app.layout.CacheStore
import app.layout.PatternState
import app.layout.PublicContentException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * With these limits the waits run 80, 160, 320, 640, 700, 700 and 700 ms, about 3.3 s in total,
 * before an eighth and last query.
 */
private const val RETRY_MAX = 7
private const val RETRY_DELAY_INIT = 80L
private const val RETRY_DELAY_MAX = 700L

// Retries while the service reports "busy", doubling the delay up to the cap;
// the final attempt lets every error through.
@Throws(PublicContentException::class)
suspend fun retryWhileBusy(
    service: CacheStore,
    id: String,
    pattern: PatternState,
): Any? {
    var attempt = 0
    var delayMs = RETRY_DELAY_INIT

    while (attempt < RETRY_MAX) {
        try {
            // The query runs on the IO dispatcher and returns at once on success; exceptions other
            // than PublicContentException leave the loop on the first try.
            return withContext(Dispatchers.IO) { service.query(id, pattern) }
        } catch (e: PublicContentException) {
            // Any code other than "busy" is rethrown without waiting or counting an attempt.
            if (e.code != "busy") throw e
            delay(delayMs)
            delayMs = minOf(delayMs * 2, RETRY_DELAY_MAX)
            attempt++
        }
    }

    return withContext(Dispatchers.IO) { service.query(id, pattern) }
}

/**
 * Yields an empty string when the receiver is null, the key is missing or the value is not a
 * String, so numbers are not converted.
 */
fun JSONObject?.optTrimmedString(key: String): String =
    (this?.opt(key) as? String)?.trim().orEmpty()

@Composable
fun rememberLocationState(): GeoSource {
    val location = ProbeScheduler

    // Seeded from current() so the first frame already has a value instead of waiting for the
    // first emission.
    val state = remember {
        mutableStateOf(location.current())
    }

    // Remembered per location so LaunchedEffect sees the same block, and collection restarts only
    // when location changes.
    val effect: suspend CoroutineScope.() -> Unit = remember(location) {
        { location.updates.collect { state.value = it } }
    }

    LaunchedEffect(location, effect)

    // Reading state.value here makes the caller recompose on each emitted update.
    return state.value
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ActionDialog(
    connected: Boolean,
    onAction: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = ThemeColors.sheetBackground(),
    ) {
        ActionContent(connected, onAction)
    }
}

fun buildServerItems(
    services: List<ServerGroup>,
    collapsed: Set<String>,
    servers: (ServerGroup) -> List<ServerEntry>,
): ArrayList<Any> {
    val items = ArrayList<Any>()

    services.forEachIndexed { index, group ->
        val isCollapsed = group.name in collapsed

        // Every group gets a header row; SINGLE marks a collapsed group with nothing below it, and
        // TOP marks one that is followed by its rows.
        items.add(
            StoryItem(
                index = index,
                name = group.name,
                position = if (isCollapsed) StoryPosition.SINGLE else StoryPosition.TOP,
            )
        )

        // Collapsed groups skip servers() entirely.
        if (isCollapsed) return@forEachIndexed

        val countryTotals = HashMap<String, Int>()

        val groupServers = servers(group)
        groupServers.forEachIndexed { serverIndex, host ->
            val seen = countryTotals.merge(host.country, 1, Int::plus)!! - 1

            items.add(
                ServiceItem(
                    groupIdx = index,
                    groupName = group.name,
                    host = host,
                    seen = seen,
                    last = serverIndex == groupServers.lastIndex,
                )
            )
        }

        // An expanded group with no servers gets a placeholder row instead.
        if (groupServers.isEmpty()) {
            items.add(
                EmptyItem(index = index, groupName = group.name)
            )
        }
    }

    return items
}
