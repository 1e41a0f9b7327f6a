/*
 * The home screen of the themeable layout: title and connection status, the connect control with
 * the elapsed time of the session, the server list grouped per subscription (an add-a-key prompt
 * when there is none) and the footer. Everything is read from HomeScreenState and drawn with the
 * resolved HomeThemeStyle; every tap goes out through HomeCallbacks, so the activity owns all state
 * changes.
 */
package app.dodo.dalnetro.home.layout

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.AutoStories
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dodo.dalnetro.R
import app.dodo.dalnetro.geo.SettingsComposables
import app.dodo.dalnetro.home.AddServerMethod
import app.dodo.dalnetro.home.AvatarResources
import app.dodo.dalnetro.home.ConnectionState
import app.dodo.dalnetro.home.PingBadge
import app.dodo.dalnetro.home.ByteSizes
import app.dodo.dalnetro.home.ServerItem
import app.dodo.dalnetro.home.StatusLevel
import app.dodo.dalnetro.home.SubscriptionItem
import app.dodo.dalnetro.home.SubscriptionList
import app.dodo.dalnetro.home.BusyActionButton
import app.dodo.dalnetro.home.SubscriptionSettingsContent
import androidx.compose.material.icons.filled.Add
import androidx.compose.runtime.saveable.rememberSaveable
import kotlinx.coroutines.delay
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/** The whole home screen: background, then one scrolling column of header, connect control, servers and footer. */
@Composable
internal fun HomeContent(style: HomeThemeStyle, state: HomeScreenState, callbacks: HomeCallbacks) {
    CompositionLocalProvider(LocalHomeThemeStyle provides style) {
        HomeBackground(Modifier.fillMaxSize(), style) {
            val language = LocalConfiguration.current.locales[0].language
            val home = state.stepCounter
            val subscriptions = home?.subscriptions.orEmpty()
            val shownTab = rememberSaveable { mutableStateOf("") }
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item { LayoutHeader(style, state, callbacks) }
                item { ConnectControl(style, state, callbacks, language) }
                // The provider's announcements, banners and link buttons (none in the app's own layout)
                layoutBlocks(style, state, callbacks, language)
                // First start: no subscription holds a server yet, so the add-a-key prompt stands
                // where the list would be.
                if (subscriptions.none { it.getVisibleServers(state.networkType).isNotEmpty() }) {
                    item { EmptyServersPrompt(style, callbacks) }
                } else {
                    // With two or more subscriptions the tab strip (HomeComponents SubscriptionList)
                    // shows one at a time: the tapped tab, else the one holding the selected server.
                    val shown = subscriptions.firstOrNull { it.id == shownTab.value } ?: home?.selectedSubscription
                    if (subscriptions.size > 1) {
                        item { SubscriptionList(subscriptions, shown?.id.orEmpty()) { shownTab.value = it.id } }
                    }
                    items(if (subscriptions.size > 1) listOfNotNull(shown) else subscriptions, key = { it.id }) { subscription ->
                        ServerSection(subscription, style, state, callbacks, language)
                    }
                }
                item { HomeFooter(style, state, callbacks, language) }
            }
        }
    }
}

/**
 * HomeContent with further activity content (sheets, dialogs) layered on top of it, as
 * HomeScreenContent uses when the screen is not followed by another one.
 */
@Composable
internal fun HomeScaffold(
    style: HomeThemeStyle,
    state: HomeScreenState,
    callbacks: HomeCallbacks,
    content: @Composable () -> Unit,
) {
    Box(Modifier.fillMaxSize()) {
        HomeContent(style, state, callbacks)
        content()
    }
}

/** Paints the preset gradient when the style has one, otherwise the palette's solid background. */
@Composable
fun HomeBackground(modifier: Modifier, style: HomeThemeStyle, content: @Composable BoxScope.() -> Unit) {
    val stops = style.gradientStops
    val painted = if (stops != null && stops.size >= 2) {
        modifier.background(Brush.verticalGradient(*stops.map { (pos, color) -> pos.coerceIn(0f, 1f) to color }.toTypedArray()))
    } else {
        modifier.background(style.layoutBackground.bg.takeIf { it != Color.Transparent } ?: style.backdropColor)
    }
    Box(painted) {
        // The layout's theme image over the preset, darkened by its dim percentage.
        style.imageFile?.let { LayoutBackgroundImage(style, it) }
        content()
    }
}

/**
 * The profile's avatar (a preset or the custom photo), the title (branding first, then the home
 * state's title) and the connection status under it.
 */
@Composable
internal fun LayoutHeader(style: HomeThemeStyle, state: HomeScreenState, callbacks: HomeCallbacks) {
    val palette = style.layoutBackground
    val title = state.branding.title ?: state.stepCounter?.title ?: state.title.orEmpty()
    val context = LocalContext.current
    val avatarId = AvatarResources.normalizeAvatarId(state.stepCounter?.avatarId)
    val avatar = remember(avatarId, AvatarResources.customPhotoVersion.intValue) {
        if (avatarId == "custom_photo") AvatarResources.loadCustomAvatar(context) else AvatarResources.loadAvatar(context, avatarId)
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, top = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (avatar != null) {
            Image(
                bitmap = avatar.asImageBitmap(),
                contentDescription = AvatarResources.AVATAR_NAMES[avatarId],
                modifier = Modifier.size(44.dp).clip(CircleShape).clickable(role = Role.Button) { callbacks.onOpenAvatar() },
            )
            Spacer(Modifier.width(12.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(
                text = title,
                color = palette.text,
                fontFamily = style.fontFamily,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = statusText(state.phase),
                color = statusColor(style, state.phase),
                fontFamily = style.fontFamily,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // The provider's story ring: bright while a story is unread; opens the viewer
        if (state.branding.storiesAvailable) {
            Icon(
                imageVector = Icons.Filled.AutoStories,
                contentDescription = app.layout.BrandingStrings.localize(LocalConfiguration.current.locales[0].language, "ringLabel"),
                tint = if (state.branding.storiesUnread) style.primaryColor else palette.sub,
                modifier = Modifier
                    .clip(CircleShape)
                    .border(2.dp, if (state.branding.storiesUnread) style.primaryColor else palette.sub, CircleShape)
                    .clickable(role = Role.Button) { callbacks.onOpenStories() }
                    .padding(10.dp),
            )
        }
        // The add-key button with its menu (SubscriptionSettingsContent kind 1: scan, enter, paste).
        Box {
            val addMenu = remember { mutableStateOf(false) }
            Icon(
                imageVector = Icons.Filled.Add,
                contentDescription = stringResource(R.string.home_add_key),
                tint = palette.sub,
                modifier = Modifier.clip(CircleShape).clickable(role = Role.Button) { addMenu.value = true }.padding(12.dp),
            )
            SubscriptionSettingsContent(addMenu, state, callbacks, 1)()
        }
        Icon(
            imageVector = Icons.Filled.Settings,
            contentDescription = null,
            tint = palette.sub,
            modifier = Modifier
                .clip(CircleShape)
                .clickable(role = Role.Button) { callbacks.onOpenSettings() }
                .padding(12.dp),
        )
    }
}

/**
 * The connect orb with the selected server under it, the session time while connected and the
 * tap caption. A tap anywhere on it asks the activity to toggle the VPN.
 */
@Composable
internal fun ConnectControl(
    style: HomeThemeStyle,
    state: HomeScreenState,
    callbacks: HomeCallbacks,
    language: String,
) {
    val palette = style.layoutBackground
    val connectedOrBusy = state.phase != ConnectionState.DISCONNECTED
    val orbColor = if (connectedOrBusy) style.primaryColor else palette.card
    val options = style.connectOptions
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button) { callbacks.onConnectToggle() }
            .padding(vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .connectAnimation(style, options, connectedOrBusy, false)
                .size(orbSize(options))
                .clip(CircleShape)
                .background(orbColor)
                .border(1.dp, palette.hair, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(
                    imageVector = Icons.Filled.PowerSettingsNew,
                    contentDescription = null,
                    tint = if (connectedOrBusy) Color.White else palette.text,
                    modifier = Modifier.size(56.dp),
                )
                // The layout's connect label stands under the icon
                options?.label?.let {
                    Text(it, color = if (connectedOrBusy) Color.White else palette.text, fontFamily = style.fontFamily, fontSize = 14.sp, maxLines = 1)
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        // The layout's status block may hide the session time and show the traffic speed.
        val status = style.statusDisplay
        if (state.phase == ConnectionState.CONNECTED && status?.showTimer != false) {
            ElapsedTime(style, state.elapsed)
        }
        if (state.phase == ConnectionState.CONNECTED && status?.showSpeed == true) {
            TrafficSpeed(style, language)
        }
        val server = state.stepCounter?.selectedLinkItem
        Text(
            text = server?.name ?: LocalizedStrings.localize(language, "layoutServer"),
            color = palette.text,
            fontFamily = style.fontFamily,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The caption, unless the layout's connect block turns it off; its own texts win.
        if (options?.caption != false) Text(
            text = (if (state.phase == ConnectionState.CONNECTED) options?.captionDisconnect else options?.captionConnect) ?: LocalizedStrings.localize(
                language,
                if (state.phase == ConnectionState.CONNECTED) "layoutTapToDisconnect" else "layoutTapToConnect",
            ),
            color = palette.sub,
            fontFamily = style.fontFamily,
            fontSize = 13.sp,
        )
    }
}

/** Session time as h:mm:ss, read again from state.elapsed once a second. */
@Composable
private fun ElapsedTime(style: HomeThemeStyle, elapsed: () -> Long) {
    var millis by remember { mutableLongStateOf(elapsed()) }
    LaunchedEffect(elapsed) {
        while (true) {
            millis = elapsed()
            delay(1000)
        }
    }
    Text(
        text = formatElapsed(millis),
        color = style.layoutBackground.text,
        fontFamily = style.fontFamily,
        fontSize = 22.sp,
        fontWeight = FontWeight.Bold,
    )
}

/** 3_723_000 ms gives "1:02:03"; negative values count as zero. */
internal fun formatElapsed(millis: Long): String {
    val seconds = millis.coerceAtLeast(0) / 1000
    return "%d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
}

/**
 * One subscription: a header row that collapses or expands it, then its servers for the current
 * network, each with its ping badge; the selected one is marked with the accent color.
 */
@Composable
internal fun ServerSection(
    subscription: SubscriptionItem,
    style: HomeThemeStyle,
    state: HomeScreenState,
    callbacks: HomeCallbacks,
    language: String,
) {
    val palette = style.layoutBackground
    val shape = RoundedCornerShape(style.cornerRadius.dp)
    val collapsed = state.stepCounter?.collapsed?.contains(subscription.id) == true
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .clip(shape)
            .background(palette.card)
            .border(1.dp, palette.hair, shape),
    ) {
        SubscriptionHeader(subscription, collapsed, style, state, callbacks, language)
        SubscriptionStatus(subscription, style, callbacks)
        if (!collapsed) {
            for (server in state.orderServers(subscription)) {
                SubscriptionSection(subscription, server, style, state, callbacks)
            }
        }
    }
}

/**
 * The subscription's name with its ping, refresh and more buttons (busy while PingRefreshLock
 * holds its id) and the collapse arrow; a tap on the name collapses or expands it.
 */
@Composable
private fun SubscriptionHeader(
    subscription: SubscriptionItem,
    collapsed: Boolean,
    style: HomeThemeStyle,
    state: HomeScreenState,
    callbacks: HomeCallbacks,
    language: String,
) {
    val palette = style.layoutBackground
    val buttons = state.lock.stateFor(subscription.id, subscription.servers.isNotEmpty())
    Row(
        modifier = Modifier
            .fillMaxWidth()
            // The header's taps are LayoutTapCallback's kinds: 0 collapse, 2 ping, 3 refresh, 4 more.
            .clickable(onClick = LayoutTapCallback(callbacks, subscription, 0))
            .padding(start = 16.dp, end = 8.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = subscription.name,
            color = palette.text,
            fontFamily = style.fontFamily,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // The layout's card settings choose the buttons (CardSettings.DEFAULT offers all but renew).
        val card = style.cardOptions
        if (card.parts.renewButton && card.renewUrl != null) {
            TextButton(onClick = { callbacks.onOpenUrl(card.renewUrl) }) {
                Text(LocalizedStrings.localize(language, "layoutActionRenew"), color = style.primaryColor)
            }
        }
        if (card.parts.pingButton) HeaderAction(Icons.Filled.Speed, LocalizedStrings.localize(language, "layoutActionPing"), buttons.pingEnabled, buttons.pingBusy, palette, LayoutTapCallback(callbacks, subscription, 2))
        if (card.parts.refreshButton) HeaderAction(Icons.Filled.Refresh, LocalizedStrings.localize(language, "layoutActionRefresh"), buttons.refreshEnabled, buttons.refreshBusy, palette, LayoutTapCallback(callbacks, subscription, 3))
        if (card.parts.menuButton) HeaderAction(Icons.Filled.MoreVert, app.dodo.dalnetro.geo.localized("Ещё", "More"), true, false, palette, LayoutTapCallback(callbacks, subscription, 4))
        Icon(
            imageVector = if (collapsed) Icons.Filled.KeyboardArrowDown else Icons.Filled.KeyboardArrowUp,
            contentDescription = null,
            tint = palette.sub,
        )
    }
}

/**
 * Active or expired, the expiry date and the traffic used of the limit, on one line under the
 * subscription's name; parts the subscription does not report are left out. The provider's notice
 * follows.
 */
@Composable
private fun SubscriptionStatus(subscription: SubscriptionItem, style: HomeThemeStyle, callbacks: HomeCallbacks) {
    val palette = style.layoutBackground
    val expired = subscription.isExpired
    val parts = buildList {
        add(SettingsComposables.translateText(if (expired) "inactive" else "active"))
        val card = style.cardOptions.parts
        subscription.expiresAt?.takeIf { card.showExpiry }?.let {
            add(SettingsComposables.translateText("expires_at") + " " +
                DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withZone(ZoneId.systemDefault()).format(it))
        }
        ByteSizes.formatSizeRange(subscription.trafficUsed, subscription.trafficLimit)?.takeIf { card.showTraffic }?.let { add(it) }
    }
    Text(
        text = parts.joinToString("  ·  "),
        color = if (expired) Color(0xFFFF3B30) else palette.sub,
        fontFamily = style.fontFamily,
        fontSize = 13.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
    )
    // The provider's notice (such as a matched block rule's message or the expiry banner) stands
    // under the status line in its tint, up to three lines (as showStatusLabel draws it on the older
    // card); a notice with a button link offers it (HomeCallbacks.onOpenUrl).
    subscription.notice?.let { notice ->
        Text(
            text = notice.text,
            color = when (notice.style) {
                app.subscription.Tint.RED -> Color(0xFFFF3B30)
                app.subscription.Tint.ORANGE -> Color(0xFFFF9F0A)
                app.subscription.Tint.GREEN -> Color(0xFF34C759)
                app.subscription.Tint.BLUE -> Color(0xFF0A84FF)
            },
            fontFamily = style.fontFamily,
            fontSize = 13.sp,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
        )
        val buttonUrl = notice.buttonUrl
        if (notice.buttonText != null && buttonUrl != null) {
            TextButton(onClick = { callbacks.onOpenUrl(buttonUrl) }, modifier = Modifier.padding(start = 4.dp)) {
                Text(notice.buttonText, color = style.primaryColor, fontFamily = style.fontFamily)
            }
        }
    }
}

/** One icon button of a subscription header (BusyActionButton: a turning arc while busy, dimmed while disabled). */
@Composable
private fun HeaderAction(icon: ImageVector, label: String?, enabled: Boolean, busy: Boolean, palette: LayoutPalette, onClick: () -> Unit) {
    BusyActionButton(!enabled, enabled, busy, onClick, label.orEmpty(), false, if (enabled) palette.text else palette.faint, icon)
}

/**
 * One server row of a subscription; a tap selects it through onSelectServer, a long press opens
 * its options menu (ping this server, check the current connection).
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun SubscriptionSection(
    subscription: SubscriptionItem,
    server: ServerItem,
    style: HomeThemeStyle,
    state: HomeScreenState,
    callbacks: HomeCallbacks,
) {
    val palette = style.layoutBackground
    val selected = state.stepCounter?.selectedLink == server.link
    val menuOpen = remember { mutableStateOf(false) }
    Box {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .combinedClickable(
                    onLongClick = { menuOpen.value = true },
                    onClick = { callbacks.onSelectServer(subscription, server) },
                )
                .background(if (selected) style.primaryColor.copy(alpha = 0.14f) else Color.Transparent)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    text = server.name,
                    color = if (selected) style.primaryColor else palette.text,
                    fontFamily = style.fontFamily,
                    fontSize = 15.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                server.description?.let {
                    Text(it, color = palette.sub, fontFamily = style.fontFamily, fontSize = 12.sp, maxLines = 1)
                }
            }
            Spacer(Modifier.width(8.dp))
            PingBadgeView(state.pingBadge(server.link, selected), style)
        }
        DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
            // Pinging is offered while no ping or refresh of this subscription is running.
            val buttons = state.lock.stateFor(subscription.id, true)
            ServerPingMenuContent(menuOpen, server, subscription, callbacks, state, buttons.pingEnabled)
        }
    }
}

/** The ping text in the tone's color. */
@Composable
internal fun PingBadgeView(badge: PingBadge, style: HomeThemeStyle) {
    val color = when (badge.tone) {
        StatusLevel.GOOD -> Color(0xFF34C759)
        StatusLevel.WARN -> Color(0xFFFF9F0A)
        StatusLevel.BAD -> Color(0xFFFF3B30)
        StatusLevel.MUTED -> style.layoutBackground.sub
    }
    Text(badge.text, color = color, fontFamily = style.fontFamily, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

/** First start: no key is stored yet; the three ways to add one hand their method to onAddAction. */
@Composable
private fun EmptyServersPrompt(style: HomeThemeStyle, callbacks: HomeCallbacks) {
    val palette = style.layoutBackground
    val shape = RoundedCornerShape(style.cornerRadius.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .clip(shape)
            .background(palette.card)
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.home_no_keys_title),
            color = palette.text,
            fontFamily = style.fontFamily,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = stringResource(R.string.home_no_keys_hint),
            color = palette.sub,
            fontFamily = style.fontFamily,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.Center) {
            TextButton(onClick = { callbacks.onAddAction(AddServerMethod.QR) }) {
                Text(SettingsComposables.translateText("scan_qr_code"), color = style.primaryColor)
            }
            TextButton(onClick = { callbacks.onAddAction(AddServerMethod.CLIPBOARD) }) {
                Text(SettingsComposables.translateText("clipboard"), color = style.primaryColor)
            }
            TextButton(onClick = { callbacks.onAddAction(AddServerMethod.MANUAL) }) {
                Text(SettingsComposables.translateText("enter_manually"), color = style.primaryColor)
            }
        }
    }
}

/** The servers-tab link when the layout has one, and the footer text. */
@Composable
private fun HomeFooter(style: HomeThemeStyle, state: HomeScreenState, callbacks: HomeCallbacks, language: String) {
    val palette = style.layoutBackground
    Column(
        modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (style.config.serversTab) {
            TextButton(onClick = callbacks.onOpenServersTab) {
                Text(LocalizedStrings.localize(language, "layoutServersTab"), color = style.primaryColor)
            }
        }
        state.footer?.let {
            Text(it, color = palette.sub, fontFamily = style.fontFamily, fontSize = 12.sp, textAlign = TextAlign.Center)
        }
    }
}

@Composable
private fun statusText(phase: ConnectionState): String = SettingsComposables.translateText(
    when (phase) {
        ConnectionState.CONNECTED -> "status_connected"
        ConnectionState.CONNECTING -> "status_connecting"
        ConnectionState.DISCONNECTING -> "status_disconnecting"
        ConnectionState.DISCONNECTED -> "status_disconnected"
    },
)

private fun statusColor(style: HomeThemeStyle, phase: ConnectionState): Color = when (phase) {
    ConnectionState.CONNECTED -> Color(0xFF34C759)
    ConnectionState.CONNECTING, ConnectionState.DISCONNECTING -> Color(0xFFFF9F0A)
    ConnectionState.DISCONNECTED -> style.layoutBackground.sub
}
