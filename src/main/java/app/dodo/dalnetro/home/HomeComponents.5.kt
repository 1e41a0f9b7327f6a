/*
 * Provides the home screen's Compose building blocks and a few helpers used alongside them.
 * ImageInfoSection renders a QR code and address for a Pairing, or a spinner while it is absent.
 * ConnectionStatusRow draws one server row with a ping badge and a context menu that reports
 * choices through callbacks. The remaining functions write caller-owned MutableState values, join
 * paths, and load a media file, which is decoded into a Bitmap only when its type is "image".
 */
package app.dodo.dalnetro.home

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dodo.dalnetro.geo.GeoUtils
import app.dodo.dalnetro.geo.SettingsIcons
import app.dodo.dalnetro.ui.LocalizedStrings
import app.dodo.dalnetro.ui.ThemeColors
import app.dodo.dalnetro.ui.dodoGlassCard
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.layout.CacheStore
import layout.PathJoiner
import app.layout.PatternState
import app.layout.PublicContentException
import pairing.Pairing
import app.geo.install.ComposeUtils
import java.io.File

object HomeComponents {
    /**
     * Shows a pairing card whose contents depend only on whether pairing is null, so callers can
     * pass null while pairing is still being set up and the card fills in on recomposition.
     */
    @Composable
    fun ImageInfoSection(
        pairing: Pairing?,
    ) {
        val shape = RoundedCornerShape(18.dp)
        Column(
            modifier = Modifier.fillMaxWidth().dodoGlassCard(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The 208dp white box holds a 192dp image, which leaves an 8dp white margin on every
            // side of the code.
            Box(
                modifier =
                    Modifier
                        .size(208.dp)
                        .clip(shape)
                        .background(Color.White),
                contentAlignment = Alignment.Center,
            ) {
                // A null pairing shows only the progress indicator, and the ip:port line further
                // down is skipped too.
                if (pairing == null) {
                    CircularProgressIndicator(color = ThemeColors.accentColor)
                } else {
                    // The QR bitmap is built at 400 by 400 pixels and remembered keyed on
                    // pairing.address, so it is regenerated only when the address changes, not on
                    // every recomposition.
                    val bitmap = remember(pairing.address) { ComposeUtils.createQrBitmap(400, 400, pairing.address).asImageBitmap() }
                    Image(
                        bitmap = bitmap,
                        contentDescription = null,
                        modifier = Modifier.size(192.dp),
                    )
                }
            }
            Text(
                text = stringResource(2131689678),
                color = ThemeColors.backgroundColor,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 16.dp),
            )
            Text(
                text = stringResource(2131689780),
                color = ThemeColors.textColor,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 6.dp),
            )
            Text(
                text = stringResource(2131689677),
                color = ThemeColors.textColor,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 4.dp),
            )
            // The monospace ip:port line appears only when a pairing exists, matching the QR
            // branch above.
            if (pairing != null) {
                Text(
                    text = "${pairing.ip}:${pairing.port}",
                    color = ThemeColors.textColor,
                    fontSize = 13.sp,
                    fontFamily = FontFamily.Monospace,
                    modifier = Modifier.padding(top = 10.dp),
                )
            }
        }
    }

    /**
     * Draws one selectable server row; taps go to onClick, while a long press or Ctrl+Menu opens a
     * two-item menu whose items call onEdit and onToggle.
     */
    @Composable
    fun ConnectionStatusRow(
        server: ServerItem,
        badge: PingBadge,
        enabled: Boolean,
        enabledForEdit: Boolean,
        enabledForToggle: Boolean,
        expandTopSlide: Boolean,
        language: String,
        modifier: Modifier,
        onEdit: () -> Unit,
        onToggle: () -> Unit,
        onClick: () -> Unit,
    ) {
        val shape = RoundedCornerShape(14.dp)
        // Menu visibility is local remembered state, so each row tracks its own menu and it resets
        // if the row leaves composition.
        var menuExpanded by remember { mutableStateOf(false) }
        val checkPingLabel = LocalizedStrings.translate(language, "checkServerPing")
        val connectionCheckLabel = LocalizedStrings.translate(language, "currentConnectionCheck")
        // The Box wraps both the row and the DropdownMenu so the menu is anchored to this row.
        Box(
            contentAlignment = Alignment.CenterStart,
        ) {
            // Modifier order matters: clip comes before background so the selected fill takes the
            // rounded shape, and padding comes last so the clickable area includes the padding.
            Row(
                modifier =
                    modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp)
                        .clip(shape)
                        .then(if (enabled) Modifier.background(ThemeColors.selectedColor) else Modifier)
                        .border(2.dp, if (enabled) ThemeColors.greenColor.copy(alpha = 0.65f) else ThemeColors.pressedColor, shape)
                        .onKeyEvent { event ->
                            if (event.key == Key.Menu &&
                                event.isCtrlPressed &&
                                event.type == KeyEventType.KeyDown
                            ) {
                                // Returning true consumes only a Ctrl+Menu key-down; all other key
                                // events return false and pass on to other handlers.
                                menuExpanded = true
                                true
                            } else {
                                false
                            }
                        }.combinedClickable(
                            onLongClick = { menuExpanded = true },
                            onClickLabel = checkPingLabel,
                            onClick = onClick,
                        ).padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f lets the name column take all space left over after the badge and
                // icon, so long names are ellipsized instead of pushing the badge off the row.
                Column(
                    modifier = Modifier.weight(1f),
                ) {
                    Text(
                        text = server.name,
                        color = ThemeColors.backgroundColor,
                        fontSize = 15.sp,
                        fontWeight = if (enabled) FontWeight.Bold else FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The description line is rendered only when the server has one, so rows
                    // without it show the name alone.
                    server.description?.let { description ->
                        Text(
                            text = description,
                            color = ThemeColors.textColor,
                            fontSize = 12.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                Spacer(Modifier.width(10.dp))
                // Each PingTone maps to exactly one colour, for example Fail becomes redColor and
                // Idle falls back to the plain text colour.
                val badgeColor =
                    when (badge.tone) {
                        PingTone.Checking -> ThemeColors.blueColor
                        PingTone.Ok -> ThemeColors.orangeColor
                        PingTone.Fail -> ThemeColors.redColor
                        PingTone.Idle -> ThemeColors.textColor
                    }
                val bars = badge.bars
                // A non-null bars value selects the step indicator with that level, while null
                // falls back to a plain text label; both get the same 60dp minimum width so rows
                // line up.
                if (bars != null) {
                    StepIndicator(
                        level = bars,
                        text = badge.text,
                        color = badgeColor,
                        modifier = Modifier.widthIn(min = 60.dp),
                    )
                } else {
                    StatusLabel(
                        text = badge.text,
                        color = badgeColor,
                        caps = false,
                        modifier = Modifier.widthIn(min = 60.dp),
                    )
                }
                Spacer(Modifier.width(12.dp))
                // The trailing icon and its tint follow enabled, showing a green check for the
                // active server and a plain circle otherwise.
                Icon(
                    imageVector = if (enabled) SettingsIcons.checkedIcon() else GeoUtils.circleIcon(),
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = if (enabled) ThemeColors.greenColor else ThemeColors.textColor,
                )
            }
            // The menu picks up its rounded corners from the extra-small theme shape.
            MaterialTheme(
                shapes = MaterialTheme.shapes.copy(extraSmall = RoundedCornerShape(16.dp)),
            ) {
                DropdownMenu(
                    expanded = menuExpanded,
                    onDismissRequest = { menuExpanded = false },
                ) {
                    // Both items close the menu before running their callback, so the menu is
                    // already dismissed whatever the callback does.
                    DropdownMenuItem(
                        text = { Text(checkPingLabel) },
                        enabled = enabledForEdit,
                        onClick = {
                            menuExpanded = false
                            onEdit()
                        },
                    )
                    // Each item's enabled flag comes from its own parameter, so one action can be
                    // disabled while the other stays available.
                    DropdownMenuItem(
                        text = { Text(connectionCheckLabel) },
                        enabled = enabledForToggle,
                        onClick = {
                            menuExpanded = false
                            onToggle()
                        },
                    )
                }
            }
        }
    }

    // Moves the selection by [step] items relative to the currently selected one.
    fun selectNextItem(
        items: List<PatternState>,
        selected: PatternState?,
        selectedEntry: MutableState<String?>,
        selectedFolder: MutableState<String?>,
        selectedService: MutableState<String?>,
        selectedFavorite: MutableState<String?>,
        step: Int,
    ) {
        // indexOfFirst returns -1 when selected is null or not in items, so a step of 1 then lands
        // on index 0 and selects the first item.
        val index = items.indexOfFirst { it.id == selected?.id }
        // Stepping past either end yields null from getOrNull, and the function returns without
        // touching any selection state; for example, index 4 of 5 items with step 1 asks for index
        // 5 and leaves everything as it was.
        val nextItem = items.getOrNull(index + step) ?: return
        // The other three selections are cleared before selectedFavorite is set, so after a
        // successful move only the favorite id holds a value.
        selectedEntry.value = null
        selectedFolder.value = null
        selectedService.value = null
        selectedFavorite.value = nextItem.id
    }

    /**
     * Delegates entirely to PathJoiner.join; the result's separator handling is whatever that
     * function does.
     */
    fun joinPath(
        base: String,
        relative: String,
    ): String =
        PathJoiner.join(base, relative)

    /**
     * Returns either a decoded bitmap with a null file, or a null bitmap with the file, so callers
     * get exactly one of the two on success.
     */
    suspend fun loadMediaResult(
        cache: CacheStore,
        path: String,
        newPath: PatternState,
    ): Pair<Bitmap?, File?> {
        val file = retryWhileBusy(cache, path, newPath)
        // Non-image media skips decoding entirely and hands back the resolved file for the caller
        // to use.
        if (newPath.media.type != "image") return null to file
        // Decoding runs on the IO dispatcher because BitmapFactory.decodeFile reads and decodes
        // the file synchronously.
        val bitmap = withContext(Dispatchers.IO) { BitmapFactory.decodeFile(file.absolutePath) }
        // BitmapFactory.decodeFile returns null when the file cannot be decoded, and that case is
        // reported as a PublicContentException tagged "invalid_media" rather than as a null
        // bitmap.
        return if (bitmap != null) bitmap to null else throw PublicContentException(null, "invalid_media")
    }
}
