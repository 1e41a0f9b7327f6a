/*
 * Compose building blocks for the home screen: bordered info rows, selectable pill cards, a bottom
 * sheet for entering a code, a coloured notice label and a provider details section. Each function
 * takes all its data through parameters and draws its colours from ThemeColors. Only showAddDialog
 * holds state: the typed text and a focus requester, both handed to AddSheetContent.
 * showProviderDetails reuses the rounded, bordered box styling of showInfoRow for each server
 * card. TitleSubtitleText (the provider details' setting rows) stands here, moved from
 * HomeComponents.10.kt, which is not built.
 */
package app.dodo.dalnetro.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dodo.dalnetro.AddSheetContent
import app.dodo.dalnetro.ui.ComposeComponents
import app.dodo.dalnetro.ui.LocalizedStrings
import app.dodo.dalnetro.ui.ThemeColors
import app.dodo.dalnetro.ui.visibleLocal
import app.subscription.ProviderNotice

/**
 * Draws a full-width rounded row with a small icon and a title above a subtitle. The subtitle is
 * cut with an ellipsis after two lines, while the title has no line limit.
 */
@Composable
fun showInfoRow(icon: ImageVector, title: String, subtitle: String) {
    val shape = RoundedCornerShape(12.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(ThemeColors.disabledColor)
            .border(1.dp, ThemeColors.focusedColor, shape)
            .padding(horizontal = 12.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = ThemeColors.textColor
        )
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the text column the width left after the icon and spacer, so long text
        // wraps instead of widening the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = ThemeColors.textColor,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium
            )
            Spacer(Modifier.height(3.dp))
            Text(
                text = subtitle,
                color = ThemeColors.backgroundColor,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
        }
    }
}

/**
 * A pill-shaped button with a fixed 44dp height. The caller's modifier comes first so it can set
 * width or weight, and the whole pill is the click target.
 */
@Composable
fun showInfoCard(
    icon: ImageVector,
    title: String,
    selected: Boolean,
    modifier: Modifier,
    selectedTint: Color?,
    unselectedTint: Color?,
    onClick: () -> Unit
) {
    // Content colour and border colour; a selected card uses the accent blue
    val selectedIconTint = if (selected) { Color(0xFF229ED9) } else { selectedTint ?: ThemeColors.backgroundColor }
    // Despite its name, this value only colours the border. When selected is true it is the accent
    // blue at partial alpha; otherwise it is the caller's unselectedTint, or the hovered theme
    // colour when that is null.
    val unselectedLabelTint = if (selected) { Color(0x66229ED9) } else { unselectedTint ?: ThemeColors.hoveredColor }

    Row(
        modifier = modifier
            .height(44.dp)
            .clip(RoundedCornerShape(14.dp))
            .border(1.dp, unselectedLabelTint, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = selectedIconTint
        )
        Spacer(Modifier.width(6.dp))
        // The label uses the same tint as the icon, so both change together when selected changes.
        Text(
            text = title,
            color = selectedIconTint,
            fontSize = 11.5.sp,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * A modal sheet that opens straight to full height, because partial expansion is skipped. It has
 * no drag handle and a transparent container, so AddSheetContent draws the whole visible surface.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun showAddDialog(onDismiss: () -> Unit, onAdd: (String) -> Unit) {
    // The typed text is held here, so it survives recomposition of the sheet content but is lost
    // once the dialog leaves composition.
    val inputCode = remember { mutableStateOf("") }
    val focusRequester = remember { FocusRequester() }
    // Read during composition; the cast fails at runtime if the local holds anything other than a
    // Boolean.
    val modalVisible = visibleLocal.current as Boolean
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Color.Transparent,
        dragHandle = null
    ) {
        AddSheetContent(modalVisible, focusRequester, onAdd, onDismiss, inputCode)
    }
    // Keyed on Unit, so focus is requested once when the dialog first enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }
}

/**
 * Shows the notice text below an 8dp gap in one of four theme colours, limited to three lines.
 */
@Composable
fun showStatusLabel(notice: ProviderNotice) {
    // Colour follows the position of the notice style
    val color = when (notice.style.ordinal) {
        0 -> {
            ThemeColors.redColor
        }
        1 -> {
            ThemeColors.orangeColor
        }
        2 -> {
            ThemeColors.greenColor
        }
        3 -> {
            ThemeColors.blueColor
        }
        else -> {
            // A style whose ordinal is 4 or more has no colour and throws during composition, so
            // any new style needs its own branch here.
            throw NoWhenBranchMatchedException()
        }
    }
    Spacer(Modifier.height(8.dp))
    Text(
        text = notice.text,
        color = color,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 17.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 3
    )
}

/**
 * Lists the settings as title/value pairs under a translated header, then the servers as boxed
 * cards under a second header. The whole server section is skipped when the server list is empty.
 */
@Composable
fun showProviderDetails(title: String, details: ProviderDetails) {
    Spacer(Modifier.height(16.dp))
    ComposeComponents.SectionHeader(LocalizedStrings.translate(title, "providerDetailsTitle"))
    // Gaps go only between items, so n settings get n−1 spacers.
    details.settings.forEachIndexed { index, setting ->
        if (index > 0) {
            Spacer(Modifier.height(8.dp))
        }
        TitleSubtitleText(setting.title, setting.value)
    }
    if (!details.servers.isEmpty()) {
        // For example, with no settings and two servers this gap is 0dp, so the server header sits
        // directly under the details header. With any settings present the gap is 14dp.
        Spacer(Modifier.height(if (details.settings.isEmpty()) { 0.dp } else { 14.dp }))
        ComposeComponents.SectionHeader(LocalizedStrings.translate(title, "providerDetailsServers"))
        details.servers.forEachIndexed { index, server ->
            if (index > 0) {
                Spacer(Modifier.height(8.dp))
            }
            val shape = RoundedCornerShape(12.dp)
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(shape)
                    .background(ThemeColors.disabledColor)
                    .border(1.dp, ThemeColors.focusedColor, shape)
                    .padding(horizontal = 12.dp, vertical = 11.dp)
            ) {
                // An empty server name is shown as a dash
                var name = server.name
                if (name.length == 0) {
                    name = "\u2014"
                }
                Text(
                    text = name,
                    color = ThemeColors.backgroundColor,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
                // The subtitle line and its spacer are left out when the subtitle is an empty
                // string.
                if (server.subtitle.length > 0) {
                    Spacer(Modifier.height(3.dp))
                    Text(
                        text = server.subtitle,
                        color = ThemeColors.textColor,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
                val address = server.address
                // A null address drops both the line and its spacer, but an empty string would
                // still render an empty monospace line.
                if (address != null) {
                    Spacer(Modifier.height(3.dp))
                    Text(
                        text = address,
                        color = ThemeColors.textColor,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }
        }
    }
}

/**
 * Draws a rounded, outlined box with a small inactive-colored title above a bold subtitle; the
 * subtitle is capped at six lines and ends with an ellipsis beyond that, while the title has no
 * line limit.
 */
@Composable
internal fun TitleSubtitleText(title: String, subtitle: String) {
    val cardShape = RoundedCornerShape(12.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(cardShape)
            .background(ThemeColors.SurfaceLow)
            .border(1.dp, ThemeColors.OutlineVariant, cardShape)
            .padding(horizontal = 12.dp, vertical = 11.dp),
    ) {
        Text(
            text = title,
            color = ThemeColors.InactiveText,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(modifier = Modifier.height(3.dp))
        Text(
            text = subtitle,
            color = ThemeColors.TextSecondary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 6,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
