/*
 * Switches between two contents while keeping any content that has been shown composed, so its
 * remembered state survives switching back and forth.
 */
package app.dodo.dalnetro.ui

import actions.InitialValueProvider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout

val DefaultSlotLocal = staticCompositionLocalOf(InitialValueProvider(29))

/**
 * Lays out [subscribedSlot] while [isSubscribed] is true and [unsubscribedSlot]
 * otherwise. A slot that has been shown once stays composed.
 */
@Composable
fun SlotSwitch(
    isSubscribed: Boolean,
    subscribedSlot: @Composable () -> Unit,
    unsubscribedSlot: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The array is not snapshot state, so writing it schedules no recomposition. After a switch
    // from subscribed to unsubscribed, shown[0] is already true, so subscribedSlot stays composed
    // but unmeasured.
    val shown = remember { BooleanArray(2) }
    SideEffect {
        shown[if (isSubscribed) 0 else 1] = true
    }
    // A new policy on each change makes the layout remeasure with the other slot.
    val sizingPolicy = remember(isSubscribed) { PairedSlotLayout(useFirstSlot = isSubscribed) }
    Layout(
        contents = listOf<@Composable () -> Unit>(
            { if (isSubscribed || shown[0]) subscribedSlot() },
            { if (!isSubscribed || shown[1]) unsubscribedSlot() },
        ),
        modifier = modifier,
        measurePolicy = sizingPolicy,
    )
}
