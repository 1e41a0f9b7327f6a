/*
 * Holds five values created through androidx.compose.runtime.b_2.q plus the wall-clock creation
 * time in milliseconds; setExpanded boxes its flag into expanded.
 */
package app.dodo.dalnetro.home.layout;

import androidx.compose.runtime.v0_2;

public final class LayoutStateHolder {
    public final long createdAt;
    public final v0_2 visible;
    public final v0_2 expanded;
    public final v0_2 colors;
    public final v0_2 radius;
    public final v0_2 selected;

    public LayoutStateHolder() {
        // colors and radius start from null, so anything reading them must handle null until a
        // value is written.
        this.colors = androidx.compose.runtime.b_2.q(null);
        this.radius = androidx.compose.runtime.b_2.q(null);
        Boolean bool = Boolean.FALSE;
        this.expanded = androidx.compose.runtime.b_2.q(bool);
        this.visible = androidx.compose.runtime.b_2.q(bool);
        this.selected = androidx.compose.runtime.b_2.q(bool);
        this.createdAt = System.currentTimeMillis();
    }

    public final void setExpanded(boolean z) {
        this.expanded.setValue(Boolean.valueOf(z));
    }
}
