/*
 * Replays HomeCards.ServerConnectionCard for one server with its ping badge, five booleans and
 * three callbacks, using the constant 1 for the changed flags.
 */
package app.dodo.dalnetro.home;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

public final class SettingsLambda implements c3.e_2 {
    public final ServerItem server;
    public final PingBadge ping;
    /**
     * The five booleans are mapped by position from z through z5 and passed on in that order;
     * swapping two at a call site compiles silently.
     */
    public final boolean connected;
    public final boolean busy;
    public final boolean active;
    public final boolean dimmed;
    public final boolean visible;
    /**
     * The three callbacks keep their constructor order, onPing, onRefresh, onDetails, in the call.
     */
    public final c3.a_2 onPing;
    public final c3.a_2 onRefresh;
    public final c3.a_2 onDetails;

    public SettingsLambda(ServerItem serverItem, PingBadge pingBadge, boolean z, boolean z2, boolean z3, boolean z4, boolean z5, c3.a_2 function0, c3.a_2 function02, c3.a_2 function03, int i) {
        this.server = serverItem;
        this.ping = pingBadge;
        this.connected = z;
        this.busy = z2;
        this.active = z3;
        this.dimmed = z4;
        this.visible = z5;
        this.onPing = function0;
        this.onRefresh = function02;
        this.onDetails = function03;
    }

    @Override
    public final Object f(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        ((Integer) obj2).getClass();
        HomeCards.ServerConnectionCard(this.server, this.ping, this.connected, this.busy, this.active, this.dimmed, this.visible, this.onPing, this.onRefresh, this.onDetails, composer, RecomposeScopeImplKt.updateChangedFlags(1));
        return R2.p_2.a;
    }
}
