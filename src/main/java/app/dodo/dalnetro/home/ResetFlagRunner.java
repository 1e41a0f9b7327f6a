/*
 * Sets a PositionHolder to position 0 and then sets a state flag to true; both switchId branches
 * do exactly this.
 */
package app.dodo.dalnetro.home;

import androidx.compose.runtime.MutableState;
import position.PositionHolder;

public final class ResetFlagRunner implements c3.a_2 {
    public final MutableState flag;
    public final PositionHolder setter;
    public final int switchId;

    public ResetFlagRunner(PositionHolder positionHolder, MutableState mutableState, int i) {
        this.switchId = i;
        this.setter = positionHolder;
        this.flag = mutableState;
    }

    @Override
    public final Object a() {
        switch (this.switchId) {
            case 0:
                this.setter.setPosition(0);
                // Because this comes after setPosition, the flag only becomes true once the
                // position is already 0.
                this.flag.setValue(Boolean.TRUE);
                return R2.p_2.a;
            default:
                this.setter.setPosition(0);
                this.flag.setValue(Boolean.TRUE);
                return R2.p_2.a;
        }
    }
}
