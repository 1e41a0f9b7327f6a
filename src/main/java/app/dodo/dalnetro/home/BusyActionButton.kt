/*
 * Draws a 44 dp round tap target around a 34 dp filled, outlined disc holding a small icon, and
 * shows a busy state either as a quarter arc turning around the icon or as the icon itself
 * turning. One rotation value from an infinite transition drives whichever of the two is active.
 * When the button is not busy, or LocalAnimationsEnabled is false, that value is 0, so the arc
 * still shows but stands still. Clicks go through only while enabled and not busy.
 */
package app.dodo.dalnetro.home

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.dodo.dalnetro.ui.ButtonOutline
import app.dodo.dalnetro.ui.ButtonSurface
import app.dodo.dalnetro.ui.LocalAnimationsEnabled

/**
 * Round icon button that shows a busy state: either a spinning ring around the icon or, with
 * [spinIcon], the icon itself turning. Clicks are ignored while [busy].
 */
@Composable
fun BusyActionButton(
    dimmed: Boolean,
    enabled: Boolean,
    busy: Boolean,
    onClick: () -> Unit,
    label: String,
    spinIcon: Boolean,
    tint: Color,
    icon: ImageVector,
) {
    // The outer box is the hit area and alpha dims everything inside it. Clipping before clickable
    // keeps the ripple round. mergeDescendants is false and label becomes the description, while
    // the inner Icon passes null so it adds none.
    Box(
        modifier = Modifier
            .size(44.dp)
            .alpha(if (dimmed) 0.45f else 1.0f)
            .clip(CircleShape)
            .clickable(enabled = enabled && !busy, role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = false) { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(CircleShape)
                .background(ButtonSurface)
                .border(0.7.dp, ButtonOutline, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // One endless turn drives either the ring or the icon; it stays at 0 when animations are off.
            val rotation = if (busy && LocalAnimationsEnabled.current) {
                // The transition is remembered only in this branch, so it starts when busy turns
                // on. One turn takes 800 ms when the icon spins or 850 ms for the arc, and linear
                // easing with Restart keeps the speed steady across each wrap from 360 back to 0.
                rememberInfiniteTransition(label = "busy").animateFloat(
                    initialValue = 0f,
                    targetValue = 360f,
                    animationSpec = infiniteRepeatable(
                        tween(if (spinIcon) 800 else 850, easing = LinearEasing),
                        RepeatMode.Restart,
                    ),
                    label = "turn",
                ).value
            } else {
                0f
            }
            // A fixed progress of 0.25 draws a quarter arc on a transparent track, and turning it
            // by rotation makes it read as a spinner.
            if (busy && !spinIcon) {
                CircularProgressIndicator(
                    progress = { 0.25f },
                    modifier = Modifier.size(30.dp).rotate(rotation),
                    color = tint,
                    strokeWidth = 1.8.dp,
                    trackColor = Color.Transparent,
                    strokeCap = StrokeCap.Round,
                )
            }
            // The icon turns only in spinIcon mode and otherwise stays upright, even while busy.
            Icon(
                icon,
                null,
                Modifier.size(14.5.dp).rotate(if (busy && spinIcon) rotation else 0f),
                tint,
            )
        }
    }
}
