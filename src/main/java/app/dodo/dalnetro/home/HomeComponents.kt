/*
 * Provides three Compose pieces for the home screen: a provider picker, a server-order selector
 * and the scrolling list of server entries. The picker shows the caller's current provider when
 * one is given, otherwise the one whose name was last saved to shared preferences, and it saves
 * each new choice there before passing it to the caller. The order selector and the list keep no
 * selection of their own; they read it from their parameters and report clicks and focus through
 * callbacks. The list maps each entry's focus key to a FocusRequester, so focus entering the list
 * from outside is sent to the selected entry.
 * The provider picker and the list (another program's media catalog) stand in ProviderCatalog.kt,
 * out of the build; IconWithLabel (from HomeComponents.8.kt) and SubscriptionList (from
 * HomeComponents.2.kt) are the pieces of the home's sheets and tab strip that are built;
 * AvatarCircle and PhotoEditDialog (from HomeComponents.8.kt) are the avatar sheet's;
 * rememberServiceCount (from HomeComponents.8.kt) keys the story viewer (HomeComponents.13.kt) on
 * the cache's change count.
 */
package app.dodo.dalnetro.home

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Sort
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dodo.dalnetro.R
import app.dodo.dalnetro.ui.LocalizedStrings
import app.dodo.dalnetro.ui.ThemeColors.backgroundColor
import app.dodo.dalnetro.ui.ThemeColors.disabledColor
import app.dodo.dalnetro.ui.ThemeColors.focusedColor
import app.dodo.dalnetro.ui.ThemeColors.greenColor
import app.dodo.dalnetro.ui.ThemeColors.textColor
import kotlinx.coroutines.launch
import app.subscription.JsonValue as ServerOrder
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.graphics.vector.ImageVector
import app.dodo.dalnetro.geo.stringResource
import app.dodo.dalnetro.ui.PD_OnSurface
import app.dodo.dalnetro.ui.PD_OnSurfaceFaint
import app.dodo.dalnetro.ui.PD_OnSurfaceVariant
import app.dodo.dalnetro.ui.PD_Primary
import app.dodo.dalnetro.ui.PD_PrimarySoft
import app.dodo.dalnetro.ui.ThemeColors
import app.layout.CacheStore

/**
 * Shows a titled card with three equal-width pills that act as a radio group over ServerOrder. The
 * caller owns the selection. A click always calls onSelected with that pill's mode, including when
 * the pill is already selected.
 */
@Composable
fun ServerOrderSection(
    language: String,
    selected: ServerOrder,
    onSelected: (ServerOrder) -> Unit
) {
    // Clipping comes before the background so the fill follows the 12dp corners, and the border is
    // drawn with the same shape before the inner padding.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(disabledColor)
            .border(1.dp, focusedColor, RoundedCornerShape(12.dp))
            .padding(12.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon has no content description because the title text next to it carries the
            // meaning.
            Icon(
                imageVector = Icons.AutoMirrored.Rounded.Sort,
                contentDescription = null,
                tint = textColor,
                modifier = Modifier.size(18.dp)
            )
            Spacer(Modifier.width(10.dp))
            Text(
                text = LocalizedStrings.translate(language, "serverOrderTitle"),
                color = textColor,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium
            )
        }
        Spacer(Modifier.height(9.dp))
        // IntrinsicSize.Min, combined with fillMaxHeight on each pill, gives every pill the height
        // of the tallest one. If one label wraps to two lines, the other two pills stretch to
        // match. selectableGroup presents the pills to accessibility services as a single choice
        // group.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min)
                .selectableGroup(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The order of this list sets the pill order from left to right. Each pair links a
            // mode to its translated label.
            listOf(
                ServerOrder.PROVIDER to LocalizedStrings.translate(language, "serverOrderProvider"),
                ServerOrder.PING to LocalizedStrings.translate(language, "serverOrderPing"),
                ServerOrder.NAME to LocalizedStrings.translate(language, "serverOrderName")
            ).forEach { (mode, label) ->
                val isSelected = selected == mode
                val pillShape = RoundedCornerShape(10.dp)
                // weight(1f) splits the row width equally among the three pills after the two 6dp
                // gaps. heightIn keeps each pill at least 36dp tall even when its text is short.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .heightIn(min = 36.dp)
                        .clip(pillShape)
                        .background(if (isSelected) greenColor else Color.Transparent)
                        .border(1.dp, if (isSelected) greenColor else focusedColor, pillShape)
                        .selectable(
                            selected = isSelected,
                            onClick = { onSelected(mode) },
                            role = Role.RadioButton
                        )
                        .padding(6.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The selected pill shows white text on green. The others show backgroundColor
                    // text on a transparent fill over the card's disabledColor. maxLines is 2 so
                    // long translations wrap rather than widen the pill.
                    Text(
                        text = label,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        color = if (isSelected) Color.White else backgroundColor,
                        textAlign = TextAlign.Center,
                        maxLines = 2
                    )
                }
            }
        }
    }
}


@Composable
fun IconWithLabel(
    icon: ImageVector,
    label: String,
    active: Boolean = false,
    onClick: () -> Unit,
) {
    // Icon and label share this color, so an active row is tinted as a whole.
    val accent = if (active) ThemeColors.accent else ThemeColors.contentColor()

    val shape = RoundedCornerShape(18.dp)

    // Modifier order matters here: clipping before background and clickable keeps the fill and
    // ripple inside the rounded shape, and padding last keeps the padded area clickable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clip(shape)
            .background(ThemeColors.surface())
            .border(0.8.dp, ThemeColors.outline, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed-width box keeps labels lined up across rows even when the icons differ in
        // width.
        Box(
            modifier = Modifier.width(28.dp),
            contentAlignment = Alignment.Center,
        ) {
            // contentDescription is null because the label Text beside the icon carries the
            // meaning for accessibility.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = accent,
            )
        }

        Spacer(Modifier.width(10.dp))

        Text(
            text = label,
            color = accent,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
fun SubscriptionList(profiles: List<SubscriptionItem>, selectedProfileId: String, onSelect: (SubscriptionItem) -> Unit) {
    // The scroll state is remembered, so the strip keeps its position across recompositions.
    val scrollState = rememberScrollState()
    Row(modifier = Modifier.fillMaxWidth().horizontalScroll(scrollState), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        profiles.forEachIndexed { index, profile ->
            val selected = profile.id == selectedProfileId
            val label = profile.username.ifEmpty { "${stringResource("subscription")} ${index + 1}" }
            val shape = RoundedCornerShape(18.dp)
            val borderColor = if (selected) PD_Primary.copy(alpha = 0.65f) else PD_OnSurfaceFaint
            val textColor = if (selected) PD_OnSurface else PD_OnSurfaceVariant
            val textWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
            // Modifier order matters here. Clipping comes before background, border and clickable,
            // so the fill and the touch feedback follow the rounded shape. Padding comes after
            // clickable, so the whole padded area responds to taps. Labels are capped at 220dp and
            // end with an ellipsis, and Role.Tab reports each one to accessibility services as a
            // tab.
            Text(label, color = textColor, fontSize = 14.sp, fontWeight = textWeight, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.widthIn(max = 220.dp).clip(shape).background(if (selected) PD_PrimarySoft else Color.Transparent).border(1.dp, borderColor, shape).clickable(role = Role.Tab) { onSelect(profile) }.padding(horizontal = 14.dp, vertical = 8.dp))
        }
    }
}

@Composable
fun AvatarCircle(
    label: String,
    active: Boolean,
) {
    // The corner radius is 28% of the 54 dp size, about 15.1 dp, which gives a rounded square.
    val shape = RoundedCornerShape((54 * 0.28).dp)

    Box(
        modifier = Modifier
            .size(54.dp)
            .clip(shape)
            .border(
                (if (active) 2.2 else 1.4).dp,
                if (active) ThemeColors.contentColor() else ThemeColors.subtleOutline(),
                shape,
            ),
    ) {
        AvatarContent(label, 54.dp)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PhotoEditDialog(
    selected: String,
    hasCustomPhoto: Boolean,
    onSave: (String) -> Unit,
    onPickPhoto: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on selected, so the draft resets whenever the caller passes a new value but survives
    // other recompositions.
    val draft = remember(selected) { mutableStateOf(selected) }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = ThemeColors.sheetBackground(),
        dragHandle = {},
    ) {
        PhotoEditContent(draft, hasCustomPhoto, onSave, onPickPhoto, onDismiss)
    }
}

@Composable
fun rememberServiceCount(service: CacheStore): Int {
    // Starts from the current count; later changes arrive only through the listener.
    val state = remember(service) { mutableIntStateOf(service.count) }

    val action: DisposableEffectScope.() -> DisposableEffectResult = remember(service) {
        {
            val listener: (Int) -> Unit = { state.intValue = it }
            service.addCountListener(listener)
            // Removing the same listener instance on dispose, or when service changes, stops
            // updates after the composable leaves composition.
            onDispose { service.removeCountListener(listener) }
        }
    }

    DisposableEffect(service, action)

    return state.intValue
}
