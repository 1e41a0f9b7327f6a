/*
 * The assistant's composables (CardKt): the overlay that docks the bubble (AnchorPanel) on a
 * screen edge, lets it be dragged to another place (saved by AnchorSaveAction), shows the intro or
 * reminder line beside it and opens the panel with the hint and its buttons; and what each button
 * does. The overlay listens to the controller (DispatchLambda kind 1: a listener copies its state
 * into a Compose state, removed again on dispose) and feeds it the home's subscriptions.
 */
package actions

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SupportAgent
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import app.dodo.dalnetro.MainActivity
import app.dodo.dalnetro.home.AddServerMethod
import app.dodo.dalnetro.ui.ThemeColors
import qrcode.createQrBitmap
import kotlin.math.roundToInt

internal object AssistantUi {
    val BUBBLE_SIZE = 56.dp

    /** The bubble: the assistant's face in a circle of the given shape. */
    @Composable
    fun bubble(shape: Shape, size: Dp, modifier: Modifier) {
        Surface(modifier.size(size), shape = shape, tonalElevation = 4.dp) {
            Icon(Icons.Rounded.SupportAgent, null, Modifier.padding(12.dp))
        }
    }
}

/** The assistant over the home screen; it shows while the assistant is enabled. */
@Composable
internal fun AssistantOverlay(activity: MainActivity) {
    val controller = remember(activity) { activity.assistantController() }
    val stateHolder = remember(controller) { mutableStateOf(controller.state) }
    DisposableEffect(controller) {
        val listener = { stateHolder.value = controller.state }
        controller.listeners.add(listener)
        // Attached and ready while the overlay is on screen; SessionResetEffect detaches it.
        controller.attached = true
        controller.ready = true
        controller.publishState()
        val reset = SessionResetEffect(true, controller)
        onDispose {
            controller.listeners.remove(listener)
            reset.dispose()
        }
    }
    val home = activity.subscription
    val lock = activity.refreshLock.value
    val phase = activity.currentConnectionState()
    LaunchedEffect(controller, home, lock, phase) {
        controller.inputs = AssistantInputs(
            home?.subscriptions.orEmpty().map { AssistantSubscription.of(it) },
            home?.selectedLink, phase, false, lock.refreshing, lock.activePingIds, false, emptySet(), emptySet(),
        )
        controller.refreshSeen()
        controller.publishState()
        controller.maybeShowIntro()
        controller.maybeScheduleReminder()
    }
    val state = stateHolder.value
    if (!state.shown) return
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val density = LocalDensity.current
        val width = constraints.maxWidth.toFloat()
        val height = constraints.maxHeight.toFloat()
        val half = with(density) { (AssistantUi.BUBBLE_SIZE / 2 + 10.dp).toPx() }
        // The docked centre: side edges place the fraction along the height, top and bottom along
        // the width (as AnchorSaveAction measures it).
        val anchor = state.anchor
        val along = if (anchor.edge == AnchorEdge.LEFT || anchor.edge == AnchorEdge.RIGHT) anchor.fraction * height else anchor.fraction * width
        val docked = when (anchor.edge) {
            AnchorEdge.LEFT -> Offset(half, along)
            AnchorEdge.RIGHT -> Offset(width - half, along)
            AnchorEdge.TOP -> Offset(along, half)
            AnchorEdge.BOTTOM -> Offset(along, height - half)
        }.let { Offset(it.x.coerceIn(half, (width - half).coerceAtLeast(half)), it.y.coerceIn(half, (height - half).coerceAtLeast(half))) }
        val fallback = rememberUpdatedState(docked)
        val dragOffset = remember { mutableStateOf<Offset?>(null) }
        val onDragStart: () -> Unit = {
            controller.isDragging = true
            dragOffset.value = fallback.value
        }
        val onDrag: (Offset) -> Unit = { delta -> dragOffset.value = (dragOffset.value ?: fallback.value) + delta }
        val onDragEnd = AnchorSaveAction(controller, width, height, dragOffset, fallback)
        val startState = remember { mutableStateOf<Any?>(null) }
        val endState = remember { mutableStateOf<Any?>(null) }
        val dragState = remember { mutableStateOf<Any?>(null) }
        startState.value = onDragStart
        endState.value = onDragEnd
        dragState.value = onDrag
        val centre = dragOffset.value ?: docked
        val open = state.searching
        if (!open) {
            // The intro, then a reminder, speaks beside the bubble.
            val line = state.permissionSubline
            if (line != null) {
                Card(
                    Modifier.align(Alignment.Center).padding(24.dp).widthIn(max = 320.dp),
                ) {
                    Text(line, Modifier.padding(16.dp))
                }
            } else if (state.reminder != null) {
                // The reminder card: its hint line is the reminder text (kept in children).
                Box(Modifier.align(Alignment.Center)) {
                    ReminderCard(280.dp, controller, state.copy(hint = state.children), state.shown)
                }
            }
            AnchorPanel(
                state, startState, endState, dragState, { controller.start() },
                remember { mutableFloatStateOf(1f) }, CircleShape, remember { mutableFloatStateOf(1f) },
                true, false, Alignment.TopEnd,
                Modifier.offset { IntOffset((centre.x - half).roundToInt(), (centre.y - half).roundToInt()) },
            )
        } else {
            // The panel opens as a sheet over a dimmed backdrop that closes it when tapped.
            SheetContent(0, controller).Content()
            // It stands above the floating Home/Settings tab bar.
            SheetContent(1, @Composable { AssistantPanel(activity, controller, state) }).Content(Modifier.align(Alignment.BottomCenter).padding(bottom = 84.dp))
        }
    }
}

/** The open panel: title, hint text, the provider switch and the buttons. */
@Composable
private fun AssistantPanel(activity: MainActivity, controller: AssistantController, state: AssistantState) {
    Card(Modifier.fillMaxWidth().padding(top = 16.dp), shape = RoundedCornerShape(24.dp)) {
        Column(Modifier.padding(20.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(state.title)
            Text(state.hint)
            state.share?.let { share -> ShareSheet(activity, share) }
            state.switchGroup?.let { switch ->
                TextButton({ controller.step = ContentPreset.PICK_SUBSCRIPTION; controller.publishState() }) {
                    Text(switch.caption + " " + switch.name + " · " + switch.change)
                }
            }
            for (button in state.doctor) {
                OutlinedButton({ onAssistantButton(activity, controller, button) }, Modifier.fillMaxWidth(), enabled = !state.howOn) {
                    Text(button.title)
                }
            }
            Box(Modifier.fillMaxWidth()) {
                TextButton({ closeAssistant(controller, state) }, Modifier.align(Alignment.CenterEnd)) {
                    Text(if (state.hasHint) state.back else state.done)
                }
            }
        }
    }
}

/** The share step: the key link as a QR code with its hint, the link and its copy button. */
@Composable
private fun ColumnScope.ShareSheet(activity: MainActivity, share: ShareContent) {
    val qr = remember(share.url) { runCatching { createQrBitmap(480, 480, share.url).asImageBitmap() }.getOrNull() }
    if (qr != null) {
        Image(qr, share.hint, Modifier.size(200.dp).align(Alignment.CenterHorizontally))
    }
    Text(share.hint)
    Text(share.linkTitle + ": " + share.url)
    val copied = remember(share.url) { mutableStateOf(false) }
    OutlinedButton({ activity.copySettingValue(share.url); copied.value = true }, Modifier.fillMaxWidth()) {
        Text(if (copied.value) share.copied else share.copy)
    }
}

/** The reminder card's colours: its fill, its border and the close circle's scrim. */
@Composable
internal fun HighlightColor(): Color = ThemeColors.getSurfaceColor()

@Composable
internal fun BorderTint(): Color = ThemeColors.getBorderColor()

@Composable
internal fun ScrimColor(): Color = ThemeColors.getBackgroundColor().copy(alpha = 0.08f)

/** Back returns a step's content to the idle panel; done closes the panel. */
internal fun closeAssistant(controller: AssistantController, state: AssistantState) {
    if (state.hasHint) {
        controller.step = ContentPreset.IDLE
    } else {
        controller.reset()
    }
    controller.publishState()
}

/** A reminder's action: a ping check of the subscription, or fetching it again. */
internal fun onReminder(activity: MainActivity, controller: AssistantController, offer: ReminderOffer) {
    controller.reminder = null
    controller.publishState()
    if (offer.kind == TestKind.SUBSCRIPTION) {
        activity.connectTo(offer.subscriptionId, null, true)
    } else {
        activity.assistantPing(offer.subscriptionId) {}
    }
}

/** What an assistant button does. */
internal fun onAssistantButton(activity: MainActivity, controller: AssistantController, button: AssistantButton) {
    val payload = button.payload
    when (button.kind) {
        // The fastest-server search: the subscription's servers are pinged, then startSearch ranks
        // those pinged since the search began and selects the fastest.
        ButtonAction.FIND_SERVER -> if (payload != null) {
            controller.bumpEpoch()
            val marker = controller.epoch
            val requestedAt = controller.clock()
            controller.step = SearchingState(payload)
            controller.publishState()
            activity.assistantPing(payload) { SearchTimeout(controller, marker, payload, requestedAt).invoke() }
        }
        ButtonAction.CHECK_CONNECTION -> activity.startCurrentCheck()
        ButtonAction.RENEW, ButtonAction.SUPPORT, ButtonAction.OPEN_PAGE -> if (payload != null) activity.openUrl(payload)
        ButtonAction.SHARE -> if (payload != null) {
            controller.step = ShareUrl(payload)
            controller.publishState()
        }
        ButtonAction.REFRESH -> if (payload != null) activity.connectTo(payload, null, true)
        ButtonAction.CONNECT -> activity.onConnectToggle()
        ButtonAction.CHOOSE -> {
            controller.selectedId = payload
            controller.step = ContentPreset.IDLE
            controller.publishState()
        }
        ButtonAction.SCAN_QR, ButtonAction.TROUBLE_SCAN -> activity.onAddAction(AddServerMethod.QR)
        ButtonAction.PASTE, ButtonAction.TROUBLE_PASTE -> activity.onAddAction(AddServerMethod.CLIPBOARD)
        ButtonAction.TROUBLE_RETRY, ButtonAction.RESCUE_TRY, ButtonAction.RESCUE_DISMISS -> {
            controller.trouble = null
            controller.rescue = null
            controller.publishState()
            if (button.kind == ButtonAction.RESCUE_TRY && payload != null) activity.tryRescue(payload)
        }
    }
}
