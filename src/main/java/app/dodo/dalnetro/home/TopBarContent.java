/*
 * Stores the arguments of HomeCards.NotificationCard and draws it when invoked with a composer and
 * an Integer, forwarding the fields in the order the constructor takes them.
 */
package app.dodo.dalnetro.home;

public final class TopBarContent implements functions.Function2 {
    public final int changed;
    public final HomeState2 config;
    public final boolean enabled;
    public final HomeModel modifier;
    public final functions.Clock onAddServer;
    public final functions.Clock onItemClick;
    public final functions.Function1 onSelect;
    public final boolean selected;
    public final int tabIndex;

    public TopBarContent(HomeState2 config, int tabIndex, boolean enabled, functions.Clock onItemClick, boolean selected, functions.Function1 onSelect, HomeModel modifier, functions.Clock onAddServer, int changed) {
        this.config = config;
        this.tabIndex = tabIndex;
        this.enabled = enabled;
        this.onItemClick = onItemClick;
        this.selected = selected;
        this.onSelect = onSelect;
        this.modifier = modifier;
        this.onAddServer = onAddServer;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        ((Integer) obj2).getClass();
        // Passes the saved changed bits with 1 ORed in through b_2.z, so 4 becomes 5. The composer
        // cast throws if the first argument has another type.
        HomeCards.NotificationCard(this.config, this.tabIndex, this.enabled, this.onItemClick, this.selected, this.onSelect, this.modifier, this.onAddServer, (androidx.compose.runtime.m_2) obj, androidx.compose.runtime.b_2.z(this.changed | 1));
        return LocaleTable.Unit.INSTANCE;
    }
}
