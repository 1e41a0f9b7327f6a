/*
 * Draws a compact tappable tile with an icon or a progress arc above a label of up to two lines.
 * It holds no state of its own: loading swaps the icon for the arc and blocks clicks, enabled also
 * blocks clicks, and enabled and dimmed together set the opacity.
 */
package app.dodo.dalnetro.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dodo.dalnetro.ui.ThemeColors

@Composable
fun ActionTile(
  icon: ImageVector,
  label: String,
  loading: Boolean,
  enabled: Boolean,
  dimmed: Boolean,
  modifier: Modifier,
  onClick: () -> Unit
) {
  // An Int corner size is a percentage, so corners are 16% of the tile's smaller side; clip and
  // border share this shape so their outlines match.
  val shape = RoundedCornerShape(16)
  // Only forwards the click while the tile is enabled and not loading.
  val handleClick = remember(enabled, loading, onClick) {
    { if (enabled && !loading) onClick() }
  }
  // clip comes before background and clickable so both stay inside the rounded corners. padding
  // comes last, so the touch area still covers the padding. Opacity is 1.0 only when enabled and
  // not dimmed; an enabled but dimmed tile draws at 0.45.
  Column(
    modifier = modifier
      .heightIn(min = 64.dp)
      .alpha(if (!dimmed && enabled) 1.0f else 0.45f)
      .clip(shape)
      .background(ThemeColors.tileBackground)
      .border(1.dp, ThemeColors.tileBorder, shape)
      .clickable(role = Role.Button, onClick = handleClick)
      .padding(horizontal = 6.dp, vertical = 8.dp),
    verticalArrangement = Arrangement.Center,
    horizontalAlignment = Alignment.CenterHorizontally
  ) {
    // The fixed 22dp slot keeps the tile the same height whether the icon or the arc is shown.
    Box(modifier = Modifier.size(22.dp), contentAlignment = Alignment.Center) {
      if (loading) {
        // The remembered lambda returns a fixed 0.75, so a three-quarter arc is drawn on a
        // transparent track rather than an indeterminate spinner.
        val progress = remember { { 0.75f } }
        CircularProgressIndicator(
          progress = progress,
          modifier = Modifier.size(20.dp),
          color = ThemeColors.accent,
          strokeWidth = 2.dp,
          trackColor = Color.Transparent
        )
      } else {
        Icon(
          imageVector = icon,
          contentDescription = null,
          modifier = Modifier.size(20.dp),
          tint = ThemeColors.accent
        )
      }
    }
    Spacer(modifier = Modifier.height(4.dp))
    // Text beyond two lines of 14sp is cut off with an ellipsis.
    Text(
      text = label,
      color = ThemeColors.textPrimary,
      fontSize = 12.sp,
      fontWeight = FontWeight.Medium,
      textAlign = TextAlign.Center,
      lineHeight = 14.sp,
      overflow = TextOverflow.Ellipsis,
      maxLines = 2
    )
  }
}
