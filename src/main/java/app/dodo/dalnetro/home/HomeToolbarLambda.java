/*
 * Defers HomeComponents.ConnectionStatusRow until a Composer is supplied, forwarding a server
 * item, a ping badge, four state flags, a title, a modifier and three callbacks for ping, refresh
 * and settings.
 */
package app.dodo.dalnetro.home;

import androidx.compose.ui.Modifier;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class HomeToolbarLambda implements Function2 {
    public final ServerItem viewModel;
    public final PingBadge state;
    public final boolean enabled;
    public final boolean busy;
    public final boolean dimmed;
    public final boolean visible;
    public final String title;
    public final Modifier modifier;
    public final Function0 onPing;
    public final Function0 onRefresh;
    public final Function0 onSettings;

    /**
     * The trailing changed argument is accepted but not stored; invoke uses the constant 1
     * instead, so every instance passes on the same flags.
     */
    public HomeToolbarLambda(ServerItem viewModel, PingBadge state, boolean enabled, boolean busy, boolean dimmed, boolean visible, String title, Modifier modifier, Function0 onPing, Function0 onRefresh, Function0 onSettings, int changed) {
        this.viewModel = viewModel;
        this.state = state;
        this.enabled = enabled;
        this.busy = busy;
        this.dimmed = dimmed;
        this.visible = visible;
        this.title = title;
        this.modifier = modifier;
        this.onPing = onPing;
        this.onRefresh = onRefresh;
        this.onSettings = onSettings;
    }

    @Override
    public Object invoke(Object $composer, Object $force) {
        androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer) $composer;
        // The $force argument of invoke is ignored as well, so the call depends only on the
        // captured fields.
        int $changed2 = androidx.compose.runtime.b_2.z(1);
        HomeComponents.ConnectionStatusRow(viewModel, state, enabled, busy, dimmed, visible, title, modifier, onPing, onRefresh, onSettings, composer, $changed2);
        return Unit.INSTANCE;
    }
}
