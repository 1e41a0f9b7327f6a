/*
 * Captures every argument of HomeComponents.ProviderDropdown so the dropdown can be rendered later
 * by calling invoke with a Composer. That composable takes two flag words: changed supplies the
 * first and changedNext the second, both pass through b_2.z on each call, and the $changed
 * argument of invoke is ignored.
 */
package app.dodo.dalnetro.home;

import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/** Composable lambda that renders the provider dropdown. */
public final class HomeListLambda implements Function2 {
    public final List items;
    public final HomeState2 state;
    public final androidx.compose.foundation.lazy.J_2 listState;
    public final Function2 itemContent;
    public final PingRefreshLock config;
    public final boolean enabled;
    public final boolean busy;
    public final String title;
    public final Function2 header;
    public final Function2 footer;
    public final Function0 onRefresh;
    public final int changed;
    /**
     * Second flag word for ProviderDropdown, kept apart because that call takes two int flag
     * arguments after the Composer.
     */
    public final int changedNext;

    public HomeListLambda(List items, HomeState2 state, androidx.compose.foundation.lazy.J_2 listState, Function2 itemContent, PingRefreshLock config, boolean enabled, boolean busy, String title, Function2 header, Function2 footer, Function0 onRefresh, int changed, int changedNext) {
        this.items = items;
        this.state = state;
        this.listState = listState;
        this.itemContent = itemContent;
        this.config = config;
        this.enabled = enabled;
        this.busy = busy;
        this.title = title;
        this.header = header;
        this.footer = footer;
        this.onRefresh = onRefresh;
        this.changed = changed;
        this.changedNext = changedNext;
    }

    @Override
    public Object invoke(Object $composer, Object $changed) {
        androidx.compose.runtime.Composer composer;
        composer = (androidx.compose.runtime.Composer) $composer;
        // Only the first word gets its lowest bit set; changedNext is passed as stored, so changed
        // 0 and changedNext 0 become inputs 1 and 0 to b_2.z.
        int $changed2 = androidx.compose.runtime.b_2.z(changed | 1);
        int $changed1Next = androidx.compose.runtime.b_2.z(changedNext);
        HomeComponents.ProviderDropdown(items, state, listState, itemContent, config, enabled, busy, title, header, footer, onRefresh, composer, $changed2, $changed1Next);
        return Unit.INSTANCE;
    }
}
