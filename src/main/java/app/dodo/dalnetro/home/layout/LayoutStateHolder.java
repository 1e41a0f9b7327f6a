/*
 * Holds five values created through androidx.compose.runtime.b_2.q plus the wall-clock creation
 * time in milliseconds; setExpanded boxes its flag into expanded.
 */
package app.dodo.dalnetro.home.layout;

import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.SnapshotStateKt;

public final class LayoutStateHolder {
    public final long createdAt;
    public final MutableState visible;
    public final MutableState expanded;
    public final MutableState colors;
    public final MutableState radius;
    public final MutableState selected;

    public LayoutStateHolder() {
        // colors and radius start from null, so anything reading them must handle null until a
        // value is written.
        this.colors = SnapshotStateKt.mutableStateOf(null, SnapshotStateKt.structuralEqualityPolicy());
        this.radius = SnapshotStateKt.mutableStateOf(null, SnapshotStateKt.structuralEqualityPolicy());
        Boolean bool = Boolean.FALSE;
        this.expanded = SnapshotStateKt.mutableStateOf(bool, SnapshotStateKt.structuralEqualityPolicy());
        this.visible = SnapshotStateKt.mutableStateOf(bool, SnapshotStateKt.structuralEqualityPolicy());
        this.selected = SnapshotStateKt.mutableStateOf(bool, SnapshotStateKt.structuralEqualityPolicy());
        this.createdAt = System.currentTimeMillis();
    }

    public final void setExpanded(boolean z) {
        this.expanded.setValue(Boolean.valueOf(z));
    }
}
