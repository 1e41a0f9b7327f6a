/*
 * Renders subscription entries in Compose: a card for one subscription with its name, active or
 * expired status, expiry date, traffic usage, notices and a row of actions, plus a horizontally
 * scrolling strip of selectable profile labels. The card asks the shared PingRefreshLock for
 * per-item button state, so whether ping and refresh can be pressed depends on state held outside
 * the card. All clicks go back to the caller through callbacks that carry the item, and nothing is
 * changed here. Both composables fall back to a numbered label when the username is empty.
 */
package app.dodo.dalnetro.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dodo.dalnetro.R
import app.dodo.dalnetro.geo.localized
import app.dodo.dalnetro.geo.stringResource
import app.dodo.dalnetro.ui.PD_Destructive
import app.dodo.dalnetro.ui.PD_OnSurface
import app.dodo.dalnetro.ui.PD_OnSurfaceFaint
import app.dodo.dalnetro.ui.PD_OnSurfaceVariant
import app.dodo.dalnetro.ui.PD_Outline
import app.dodo.dalnetro.ui.PD_Primary
import app.dodo.dalnetro.ui.PD_PrimarySoft
import app.dodo.dalnetro.ui.PD_Success
import app.dodo.dalnetro.ui.PD_SurfaceMuted
import app.dodo.dalnetro.ui.PD_SurfaceRaised
import app.dodo.dalnetro.ui.translate

@Composable
fun SubscriptionCard(item: SubscriptionItem, index: Int, pingRefreshLock: PingRefreshLock, language: String, onPing: (SubscriptionItem) -> Unit, onRefresh: (SubscriptionItem) -> Unit, onMore: (SubscriptionItem) -> Unit) {
    // The state is looked up by item id, and servers being non-empty is passed along. Its enabled,
    // busy and locked flags drive the ping and refresh buttons below.
    val buttons = pingRefreshLock.stateFor(item.id, hasServers = item.servers.isNotEmpty())
    Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(PD_SurfaceRaised).border(1.dp, PD_Outline, RoundedCornerShape(24.dp)).padding(16.dp)) {
        // The index is zero-based, so an unnamed item at index 2 is shown as the subscription
        // string followed by 3.
        Text(item.username.ifEmpty { "${stringResource("subscription")} ${index + 1}" }, color = PD_OnSurface, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The dot colour, the status word and the expiry label all branch on isExpired(), so
            // they always agree with each other.
            Box(modifier = Modifier.size(8.dp).clip(CircleShape).background(if (item.isExpired()) PD_Destructive else PD_Success))
            Spacer(Modifier.width(8.dp))
            val statusText = if (item.isExpired()) stringResource("inactive") else stringResource("active")
            Text(statusText, color = if (item.isExpired()) PD_Destructive else PD_Success, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            // The expiry segment appears only when expiresAt is non-null. Its label switches
            // between the expired-status resource and the "expires_at" key.
            item.expiresAt?.let { expiry ->
                val label = if (item.isExpired()) stringResource(R.string.subscription_status_expired) else stringResource("expires_at")
                Text("  ·  ${label}: ${expiry.formatDate()}", color = PD_OnSurfaceVariant, fontSize = 13.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // A null result hides the traffic pill and its spacer entirely, so no empty gap is left
        // behind.
        val size = TrafficFormatter.formatSizeRange(item.trafficUsed, item.trafficLimit)
        if (size != null) {
            Spacer(Modifier.height(8.dp))
            // The reset-date text is joined straight onto the size range with no separator added
            // here.
            val detail = "$size${item.trafficResetAt.formatResetDate()}"
            Text(detail, color = PD_OnSurface, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.clip(RoundedCornerShape(20.dp)).background(PD_SurfaceMuted).border(0.7.dp, PD_OnSurfaceFaint, RoundedCornerShape(20.dp)).padding(horizontal = 10.dp, vertical = 4.dp), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        item.notice?.let { status -> showStatusLabel(status) }
        item.announcement?.let { notice ->
            Spacer(Modifier.height(8.dp))
            // Long announcements are cut to three lines and end with an ellipsis.
            Text(notice, color = PD_OnSurfaceVariant, fontSize = 13.sp, lineHeight = 17.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each button gets weight 1f, so the three buttons split the row width equally.
            IconLabelItem(PdMonitorIcon, translate(language, "subscriptionPingTooltip"), buttons.enabled, buttons.busy, buttons.lockedVisual, Modifier.weight(1f), onClick = { onPing(item) })
            IconLabelItem(PdHistoryIcon, translate(language, "subscriptionRefreshTooltip"), buttons.refreshEnabled, buttons.refreshBusy, buttons.refreshLockedVisual, Modifier.weight(1f), onClick = { onRefresh(item) })
            IconLabelItem(PdChartIcon, localized("Ещё", "More"), enabled = true, selected = true, busy = false, modifier = Modifier.weight(1f), onClick = { onMore(item) })
        }
    }
}
