/*
 * Captures the twenty-two arguments of HomeComponents.ServerList so the server list can be
 * rendered later by calling invoke with a Composer. The captured values include the home state,
 * the connection state, a ping lock, header branding, a Z0.d_2 value, an
 * androidx.compose.ui.focus.v_2 value and callbacks for connecting, retrying, selecting servers,
 * collapsing, pinging and opening the inbox and stories. invoke casts the Composer, builds two
 * flag words and forwards everything in constructor order, returning Unit.
 */
package app.dodo.dalnetro.home;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/** Composable lambda that renders the server list. */
public final class HomeScreenLambda2 implements Function2 {
    public final HomeState2 state;
    public final ConnectionState connection;
    public final Function0 onConnectToggle;
    public final String username;
    public final Function0 onRetry;
    public final Function2 content;
    public final Function1 onSelect;
    public final Function2 itemContent;
    public final PingRefreshLock pingLock;
    public final Function1 onSelectServer;
    public final Function1 onToggleCollapsed;
    public final Z0.d_2 pairing;
    public final Function0 onOpenInbox;
    public final boolean showHeader;
    public final Function1 onServerPing;
    public final Function2 footer;
    public final boolean enabled;
    public final Function0 onDismiss;
    public final HeaderBranding header;
    public final Function0 onOpenStories;
    public final androidx.compose.ui.focus.v_2 focusRequester;
    public final boolean collapsed;
    public final int changedNext;

    /**
     * Argument order here matches the ServerList call in invoke; swapping two arguments of the
     * same type, such as the several Function0 callbacks or the booleans showHeader, enabled and
     * collapsed, would compile and silently misroute them.
     */
    public HomeScreenLambda2(HomeState2 state, ConnectionState connection, Function0 onConnectToggle, String username, Function0 onRetry, Function2 content, Function1 onSelect, Function2 itemContent, PingRefreshLock pingLock, Function1 onSelectServer, Function1 onToggleCollapsed, Z0.d_2 pairing, Function0 onOpenInbox, boolean showHeader, Function1 onServerPing, Function2 footer, boolean enabled, Function0 onDismiss, HeaderBranding header, Function0 onOpenStories, androidx.compose.ui.focus.v_2 focusRequester, boolean collapsed, int changed, int changedNext) {
        this.state = state;
        this.connection = connection;
        this.onConnectToggle = onConnectToggle;
        this.username = username;
        this.onRetry = onRetry;
        this.content = content;
        this.onSelect = onSelect;
        this.itemContent = itemContent;
        this.pingLock = pingLock;
        this.onSelectServer = onSelectServer;
        this.onToggleCollapsed = onToggleCollapsed;
        this.pairing = pairing;
        this.onOpenInbox = onOpenInbox;
        this.showHeader = showHeader;
        this.onServerPing = onServerPing;
        this.footer = footer;
        this.enabled = enabled;
        this.onDismiss = onDismiss;
        this.header = header;
        this.onOpenStories = onOpenStories;
        this.focusRequester = focusRequester;
        this.collapsed = collapsed;
        this.changedNext = changedNext;
    }

    @Override
    public Object invoke(Object $composer, Object $force) {
        androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer) $composer;
        // The first flag word is the constant 1 and the changed constructor argument is never
        // used; changedNext supplies the second word, so changedNext 8 reaches b_2.z as 8 with no
        // bit forced.
        int $changed2 = androidx.compose.runtime.b_2.z(1);
        int $changed1Next = androidx.compose.runtime.b_2.z(changedNext);
        HomeComponents.ServerList(state, connection, onConnectToggle, username, onRetry, content, onSelect, itemContent, pingLock, onSelectServer, onToggleCollapsed, pairing, onOpenInbox, showHeader, onServerPing, footer, enabled, onDismiss, header, onOpenStories, focusRequester, collapsed, composer, $changed2, $changed1Next);
        return Unit.INSTANCE;
    }
}
