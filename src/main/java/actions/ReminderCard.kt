/*
 * Draws a fixed-width reminder card with a hint line, a round close button and a full-width accept
 * pill. Taps go straight to the AssistantController: the close circle calls dismissReminder and
 * the pill calls acceptReminder. The text for both lines comes from the AssistantState. The
 * enabled flag only picks which icon the pill shows.
 */
package actions

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dodo.dalnetro.geo.closeIcon
import app.dodo.dalnetro.geo.disableDodoIcon
import app.dodo.dalnetro.geo.enableDodoIcon
import app.dodo.dalnetro.ui.ThemeColors.getBackgroundColor
import app.dodo.dalnetro.ui.ThemeColors.getErrorColor

@Composable
internal fun ReminderCard(
    width: Dp, actions: AssistantController, content: AssistantState, enabled: Boolean
) {
    // Modifier order matters here. The shadow comes before clip, so it is drawn outside the
    // rounded shape. Clip comes before background, so the fill keeps the 20dp corners. Padding
    // comes last, so it insets only the content and not the border.
    Column(
        modifier = Modifier
            .width(width)
            .shadow(12.dp, RoundedCornerShape(20.dp))
            .clip(RoundedCornerShape(20.dp))
            .background(HighlightColor())
            .border(0.8.dp, BorderTint(), RoundedCornerShape(20.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            // weight(1f) gives the hint all the width left over, so the close circle stays at the
            // right edge and a long hint wraps instead of pushing the circle out.
            Text(
                text = content.hint,
                modifier = Modifier.weight(1f),
                color = getBackgroundColor(),
                fontSize = 14.sp,
                fontWeight = FontWeight.W500,
            )
            // The inner icon has no description of its own. The box's semantics block supplies the
            // spoken label, which reuses the hint text.
            Box(
                modifier = Modifier
                    .padding(start = 8.dp)
                    .size(24.dp)
                    .clip(CircleShape)
                    .background(ScrimColor())
                    .semantics {
                        contentDescription = content.hint
                    }
                    .clickable(onClick = actions::dismissReminder),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = closeIcon(),
                    contentDescription = null,
                    modifier = Modifier.size(13.dp),
                    tint = getBackgroundColor(),
                )
            }
        }
        // Clickable is applied before the vertical padding, so the tap area and ripple cover the
        // full height of the pill.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(CircleShape)
                .background(getErrorColor())
                .clickable(onClick = actions::acceptReminder)
                .padding(vertical = 9.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The pill stays clickable whether enabled is true or false; only the icon changes.
            val icon = if (enabled) enableDodoIcon() else disableDodoIcon()
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = Color.White,
            )
            Text(
                text = content.reminderQuestion,
                modifier = Modifier.padding(start = 6.dp),
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.W700,
            )
        }
    }
}
