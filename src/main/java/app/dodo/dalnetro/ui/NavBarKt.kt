/*
 * Builds the left-hand navigation rail and the focus and back-key modifiers used in TV-style focus
 * navigation. BottomBar stacks TabItem entries for home, settings, an add menu and an optional
 * inbox, and reports taps to the caller, which owns which tab is selected. The add tab's only
 * state is a remembered open flag that it shares with the menu. tabIndication, focusPadding and
 * onBackKey read LocalFocusPaddingProvider; when it is false they add nothing and hand back the
 * modifier unchanged.
 */
package app.dodo.dalnetro.ui

import android.util.Log
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.dodo.dalnetro.geo.UiUtils
import app.dodo.dalnetro.geo.translateText
import app.dodo.dalnetro.home.SubscriptionSettingsContent
import icons.GeodataIcons
import icons.LanguageIcons
import icons.VectorIcons
import icons.VectorIcons2

@Composable
fun TabItem(
    icon: ImageVector,
    label: String,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // Selected tabs get the error color for icon and label, plus a divider-colored border on a
    // card background; unselected tabs have transparent border and background and use the text
    // color.
    val shape = RoundedCornerShape(18.dp)
    val contentColor = if (selected) ThemeColors.getErrorColor() else ThemeColors.getTextColor()
    val borderColor = if (selected) ThemeColors.getDividerColor() else Color.Transparent
    val bgColor = if (selected) ThemeColors.getCardColor() else Color.Transparent

    // clip comes before background, border and clickable, so all three follow the rounded shape,
    // including the press ripple. padding comes after clickable, so the padded area is also part
    // of the touch target.
    Column(
        modifier = modifier
            .width(68.dp)
            .clip(shape)
            .background(bgColor)
            .border(1.dp, borderColor, shape)
            .clickable(
                onClickLabel = label,
                role = Role.Tab,
                onClick = onClick
            )
            .padding(vertical = 10.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The icon has no content description because the label text and onClickLabel already name
        // the tab.
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = contentColor,
            modifier = Modifier.size(24.dp)
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = label,
            fontSize = 12.sp,
            lineHeight = 14.sp,
            color = contentColor,
            maxLines = 1,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
fun BottomBar(
    homeSelected: Boolean,
    onHome: () -> Unit,
    onSettings: () -> Unit,
    addActions: List<AddAction>,
    onAddAction: (String) -> Unit,
    showNotifications: Boolean,
    unreadCount: Int,
    inboxSelected: Boolean,
    onInbox: () -> Unit,
    homeRequester: FocusRequester,
    settingsRequester: FocusRequester,
    modifier: Modifier
) {
    // This flag is the only state the rail keeps; the add tab sets it to true and the menu below
    // receives the same holder.
    val addMenuOpen = remember { mutableStateOf(false) }
    Column(
        modifier = modifier
            .fillMaxHeight()
            .padding(start = Dimens.largeSize, top = Dimens.smallSize, bottom = Dimens.smallSize)
            .width(68.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Home and settings both derive from homeSelected, so exactly one of the two is ever shown
        // as selected.
        TabItem(
            icon = VectorIcons2.homeIcon(),
            label = translateText("home_tab"),
            selected = homeSelected,
            modifier = Modifier.focusRequester(homeRequester),
            onClick = onHome
        )
        TabItem(
            icon = VectorIcons.settingsIcon(),
            label = translateText("settings_tab"),
            selected = !homeSelected,
            modifier = Modifier.focusRequester(settingsRequester),
            onClick = onSettings
        )

        Spacer(Modifier.height(8.dp))

        Box {
            // The add tab never shows selected styling; tapping it only opens the menu.
            TabItem(
                icon = UiUtils.roundedAddIcon(),
                label = translateText("add"),
                selected = false,
                modifier = Modifier,
                onClick = { addMenuOpen.value = true }
            )

            // The add menu uses rounder corners than the theme default
            MaterialTheme(shapes = MaterialTheme.shapes.copy(extraSmall = RoundedCornerShape(20.dp))) {
                // The MutableState itself is passed, not its value, so the menu sees the same flag
                // the add tab sets.
                SubscriptionSettingsContent(
                    expanded = addMenuOpen,
                    actions = addActions,
                    onAction = { action -> onAddAction(action) }
                )
            }
        }

        // When showNotifications is false, the inbox tab and its badge are left out of composition
        // entirely.
        if (showNotifications) {
            Box {
                // The inbox tab is always styled as unselected; inboxSelected only swaps its icon.
                TabItem(
                    icon = if (inboxSelected) LanguageIcons.selectedInboxIcon() else GeodataIcons.inboxIcon(),
                    label = translateText("notifications_title"),
                    selected = false,
                    modifier = Modifier,
                    onClick = onInbox
                )

                if (unreadCount > 0) {
                    // Counts cap at two digits plus a plus sign. For example, 7 shows "7" and 150
                    // shows "99+".
                    val badgeText = if (unreadCount > 99) "99+" else unreadCount.toString()

                    // The 20dp minimum width, 20dp height and 10dp corner radius make a circle for
                    // one digit and a wider pill for longer text. The badge is aligned to the top
                    // end of the inbox tab.
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(top = 4.dp, end = 6.dp)
                            .widthIn(min = 20.dp)
                            .height(20.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(ThemeColors.badgeColor)
                            .padding(horizontal = 5.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = badgeText,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = Color.White
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun tabIndication(shape: Shape = CircleShape): Pair<MutableInteractionSource?, Modifier> {
    // When focus indication is off, no interaction source is created and callers get an empty
    // Modifier.
    val showFocus = LocalFocusPaddingProvider.current
    if (!showFocus) return Pair(null, Modifier)
    val interactionSource = remember { MutableInteractionSource() }

    // This modifier only draws indication and emits no interactions itself. The returned source
    // must be attached to the caller's clickable or focusable for anything to show.
    val indicatedModifier = Modifier
        .clip(shape)
        .indication(interactionSource, LocalIndication.current)

    return Pair(interactionSource, indicatedModifier)
}

@Composable
fun Modifier.focusPadding(): Modifier {
    // Off mode returns the receiver unchanged, so the element stays unfocusable and unpadded.
    val showFocus = LocalFocusPaddingProvider.current

    if (!showFocus) return this
    val interactionSource = remember { MutableInteractionSource() }
    // focusable feeds its focus interactions into the same source the indication draws from, which
    // gives a visible rounded highlight when focused. The padding is applied last, so it lies
    // inside the highlight.
    val baseModifier = this
        .clip(RoundedCornerShape(10.dp))
        .indication(interactionSource, LocalIndication.current)
        .focusable(enabled = true, interactionSource = interactionSource).padding(horizontal = 6.dp, vertical = 4.dp)
    return baseModifier
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun Modifier.onBackKey(onBack: (() -> Unit)? = null): Modifier {
    // With focus indication off, no key handler is installed, and onBack is never called through
    // this modifier.
    val showFocus = LocalFocusPaddingProvider.current
    if (!showFocus) return this
    val focusManager = LocalFocusManager.current
    val keyboardOwner = LocalSoftwareKeyboardController.current
    // Only KeyDown is handled; key-up events return false and continue to other handlers.
    val baseModifier = this.onKeyEvent { keyEvent ->
        if (keyEvent.type != KeyEventType.KeyDown) return@onKeyEvent false
        Log.d("TV","Back Back Back Back")
            when (keyEvent.key) {
            // On Back, the soft keyboard is hidden, focus is cleared with force, then onBack runs.
            // Returning true consumes the event so it does not propagate further.
            Key.Back -> {
                Log.d("TV","key.Back key.Back")
                keyboardOwner?.hide()
                focusManager.clearFocus(force = true)
                onBack?.invoke()
                return@onKeyEvent true
            }
            else -> false
        }
    }

    return baseModifier
}
/**
 * Both locals default to false. Because they are static, changing a provided value recomposes the
 * whole subtree under the provider rather than only its readers.
 */
val LocalFocusPaddingProvider = staticCompositionLocalOf { false }
val LocalKeepFocusableProvider = staticCompositionLocalOf { false }
