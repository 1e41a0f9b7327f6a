/*
 * Moves the selection in a list by one step through HomeComponents.selectNextItem, handing it the
 * list, a PatternState and four state holders shared with the caller. The selection logic lives in
 * selectNextItem; this runner only supplies the step.
 */
package app.dodo.dalnetro.home;

import androidx.compose.runtime.MutableState;
import java.util.List;
import app.layout.PatternState;

public final class ListUpdateRunner implements c3.a_2 {
    public final int switchId;
    /**
     * These references are passed through unchanged, in the order items, pattern, selected,
     * expanded, visible, flag, matching the constructor's parameter order.
     */
    public final List items;
    public final PatternState pattern;
    public final MutableState selected;
    public final MutableState expanded;
    public final MutableState visible;
    public final MutableState flag;

    public ListUpdateRunner(List list, PatternState patternState, MutableState mutableState, MutableState mutableState2, MutableState mutableState3, MutableState mutableState4, int i) {
        this.switchId = i;
        this.items = list;
        this.pattern = patternState;
        this.selected = mutableState;
        this.expanded = mutableState2;
        this.visible = mutableState3;
        this.flag = mutableState4;
    }

    @Override
    public final Object a() {
        // Variant 0 steps to the previous item, any other to the next one
        switch (this.switchId) {
            case 0:
                HomeComponents.selectNextItem(this.items, this.pattern, this.selected, this.expanded, this.visible, this.flag, -1);
                break;
            default:
                HomeComponents.selectNextItem(this.items, this.pattern, this.selected, this.expanded, this.visible, this.flag, 1);
                break;
        }
        return R2.p_2.a;
    }
}
