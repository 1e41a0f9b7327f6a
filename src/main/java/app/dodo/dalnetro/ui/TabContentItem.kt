/*
 * Draws a tab strip whose rounded pill slides under the selected tab, sized from the width of the
 * enclosing BoxWithConstraints. The class holds the tab data and click handlers, and invoke must
 * be called with that scope so maxWidth is known. invoke splits maxWidth evenly by tabCount,
 * animates the pill to the selected slot, then lays a Row holding a first tab, an optional middle
 * tab and a last tab over it.
 */
package app.dodo.dalnetro.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Dns
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp

/**
 * tabIndex picks the highlighted tab by position: 0 is the first, 1 the middle and tabCount - 1
 * the last, so with tabCount 3 an index of 2 highlights the last tab.
 */
class TabContentItem(
    val tabCount: Int,
    val tabIndex: Int,
    val title: String,
    val tint: Color,
    val primaryItem: MenuItem,
    val onPrimaryClick: () -> Unit,
    val secondaryItem: MenuItem?,
    val label: String,
    val onLabelClick: () -> Unit,
) {

    @Composable
    fun invoke(scope: BoxWithConstraintsScope) {
        // Width of one tab; the pill slides under the selected one
        val tabWidth = scope.maxWidth / tabCount
        // With maxWidth 300.dp and tabCount 3, tabWidth is 100.dp; tabIndex 2 targets 200.dp, and
        // a change of index slides the pill there over 260 ms.
        val indicatorOffset by animateDpAsState(
            targetValue = tabWidth * tabIndex,
            animationSpec = tween(260),
            label = "tab",
        )

        // ── Pill background ────────────────────────────────────────────────
        Box(
            modifier = Modifier
                .offset(x = indicatorOffset)
                .width(tabWidth)
                .fillMaxHeight()
                .padding(horizontal = 2.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(
                    color = CardColor,
                    shape = RectangleShape,
                )
                .border(
                    width = 0.5.dp,
                    color = DividerColor,
                    shape = RoundedCornerShape(24.dp)
                )
        )

        // Emitted after the pill Box, so the tabs stack above the pill in the parent box.
        Row(
            modifier = Modifier.fillMaxWidth().fillMaxHeight(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The first tab's lambda is remembered with primaryItem and onPrimaryClick as keys, so
            // it is rebuilt only when either changes.
            TabItem(
                v.c_2.f(),
                title,
                tabIndex == 0,
                tint,
                remember(primaryItem, onPrimaryClick) {
                    {
                        // The item's own action runs before the extra primary callback.
                        primaryItem.onClick()
                        onPrimaryClick()
                    }
                },
            )

            // Optional middle tab
            secondaryItem?.let { item ->
                TabItem(Icons.Rounded.Dns, item.text ?: "", tabIndex == 1, tint, item.onClick)
            }

            // Last tab
            TabItem(v.b_2.e(), label, tabIndex == tabCount - 1, tint, onLabelClick)
        }
    }
}
