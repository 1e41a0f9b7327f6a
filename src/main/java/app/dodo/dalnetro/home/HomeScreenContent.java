/*
 * Captures every argument of HomeCards.HomeScreen as a final field so the home screen can be drawn
 * later as a two-argument function. invoke takes the composer as its first argument and an Integer
 * as its second, checks that the second is an Integer, and forwards all stored fields in
 * constructor order with the composer and flags from b_2.z(1). Nothing here changes after
 * construction, so drawing with different values needs a new instance.
 */
package app.dodo.dalnetro.home;

import java.util.Locale;
import app.network.NetworkType;

public final class HomeScreenContent implements functions.Function2 {
    public final HomeState2 config;
    public final ConnectionState state;
    public final functions.Clock onConnect;
    public final String title;
    public final HomeTexts provider;
    public final Locale locale;
    public final functions.Clock onAddServer;
    public final functions.Function2 content;
    public final functions.Function1 onSelect;
    public final functions.Function1 onDelete;
    public final functions.Clock onBack;
    public final functions.Clock onHelp;
    public final functions.Function2 footer;
    public final PingRefreshLock menu;
    public final functions.Function1 onOpen;
    public final functions.Function1 onClose;
    public final int width;
    public final functions.Clock onRefresh;
    public final functions.Clock onDismiss;
    public final boolean enabled;
    public final functions.Function1 onToggle;
    public final boolean visible;
    public final boolean loading;
    public final functions.Function1 onChange;
    public final functions.Function2 dialog;
    public final boolean expanded;
    public final functions.Clock onCancel;
    public final NetworkType scope;
    public final HomeModel modifier;
    public final functions.Clock onConfirm;
    public final functions.Function2 sheet;
    public final functions.ContentFunction shape;
    public final boolean dark;

    /**
     * Fields are assigned one to one in the order HomeScreen takes them. Many share a type, such
     * as the Clock and Function1 callbacks and the booleans, so a swapped pair here or in invoke
     * would still compile but wire the wrong handler.
     */
    public HomeScreenContent(HomeState2 config, ConnectionState state, functions.Clock onConnect, String title, HomeTexts provider, Locale locale, functions.Clock onAddServer, functions.Function2 content, functions.Function1 onSelect, functions.Function1 onDelete, functions.Clock onBack, functions.Clock onHelp, functions.Function2 footer, PingRefreshLock menu, functions.Function1 onOpen, functions.Function1 onClose, int width, functions.Clock onRefresh, functions.Clock onDismiss, boolean enabled, functions.Function1 onToggle, boolean visible, boolean loading, functions.Function1 onChange, functions.Function2 dialog, boolean expanded, functions.Clock onCancel, NetworkType scope, HomeModel modifier, functions.Clock onConfirm, functions.Function2 sheet, functions.ContentFunction shape, boolean dark, int i2) {
        this.config = config;
        this.state = state;
        this.onConnect = onConnect;
        this.title = title;
        this.provider = provider;
        this.locale = locale;
        this.onAddServer = onAddServer;
        this.content = content;
        this.onSelect = onSelect;
        this.onDelete = onDelete;
        this.onBack = onBack;
        this.onHelp = onHelp;
        this.footer = footer;
        this.menu = menu;
        this.onOpen = onOpen;
        this.onClose = onClose;
        this.width = width;
        this.onRefresh = onRefresh;
        this.onDismiss = onDismiss;
        this.enabled = enabled;
        this.onToggle = onToggle;
        this.visible = visible;
        this.loading = loading;
        this.onChange = onChange;
        this.dialog = dialog;
        this.expanded = expanded;
        this.onCancel = onCancel;
        this.scope = scope;
        this.modifier = modifier;
        this.onConfirm = onConfirm;
        this.sheet = sheet;
        this.shape = shape;
        this.dark = dark;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        ((Integer) obj2).getClass();
        // The flags always come from the constant 1, not from the caller's Integer, so the second
        // argument only has to be an Integer; a null or other type throws before anything is
        // drawn.
        int changedFlags = androidx.compose.runtime.b_2.z(1);
        // The first argument is cast to the composer type, so any other object throws
        // ClassCastException. All thirty-three stored values are passed positionally.
        HomeCards.HomeScreen(this.config, this.state, this.onConnect, this.title, this.provider, this.locale, this.onAddServer, this.content, this.onSelect, this.onDelete, this.onBack, this.onHelp, this.footer, this.menu, this.onOpen, this.onClose, this.width, this.onRefresh, this.onDismiss, this.enabled, this.onToggle, this.visible, this.loading, this.onChange, this.dialog, this.expanded, this.onCancel, this.scope, this.modifier, this.onConfirm, this.sheet, this.shape, this.dark, (androidx.compose.runtime.m_2) obj, changedFlags);
        // Returns the Unit singleton because the function result carries no value.
        return LocaleTable.Unit.INSTANCE;
    }
}
