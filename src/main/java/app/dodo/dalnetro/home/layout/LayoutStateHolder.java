/*
 * Holds five values created through androidx.compose.runtime.b_2.q plus the wall-clock creation
 * time in milliseconds; setExpanded boxes its flag into expanded.
 */
package app.dodo.dalnetro.home.layout;

import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.SnapshotStateKt;

public final class LayoutStateHolder {
    public final long startTimeMillis;
    public final MutableState visible;
    public final MutableState expanded;
    public final MutableState hovered;
    public final MutableState pressed;
    public final MutableState loading;

    public LayoutStateHolder() {
        // hovered (the layout shown) and pressed (its subscription) start from null, so anything
        // reading them must handle null until a value is written.
        this.hovered = SnapshotStateKt.mutableStateOf(null, SnapshotStateKt.structuralEqualityPolicy());
        this.pressed = SnapshotStateKt.mutableStateOf(null, SnapshotStateKt.structuralEqualityPolicy());
        Boolean bool = Boolean.FALSE;
        this.expanded = SnapshotStateKt.mutableStateOf(bool, SnapshotStateKt.structuralEqualityPolicy());
        this.visible = SnapshotStateKt.mutableStateOf(bool, SnapshotStateKt.structuralEqualityPolicy());
        this.loading = SnapshotStateKt.mutableStateOf(bool, SnapshotStateKt.structuralEqualityPolicy());
        this.startTimeMillis = System.currentTimeMillis();
    }

    public final void setExpanded(boolean z) {
        this.expanded.setValue(Boolean.valueOf(z));
    }
}
