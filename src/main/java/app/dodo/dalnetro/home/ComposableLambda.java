/*
 * Replays HomeCards.ElapsedTimeText for switchId 0, with value as a c3.a_2. For any other switchId
 * it replays HomeComponents.ImageInfoSection, with value as a Pairing.
 */
package app.dodo.dalnetro.home;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import pairing.Pairing;

public final class ComposableLambda implements c3.e_2 {
    public final int switchId;
    public final Object value;
    public final int updateChanged;

    /**
     * Takes the changed flags first and switchId second; the flags are ORed with 1 in both
     * branches.
     */
    public ComposableLambda(int i, int i2, Object obj) {
        this.switchId = i2;
        this.value = obj;
        this.updateChanged = i;
    }

    @Override
    public final Object f(Object obj, Object obj2) {
        switch (this.switchId) {
            case 0:
                c3.a_2 function0 = (c3.a_2) this.value;
                Composer composer = (Composer) obj;
                ((Integer) obj2).intValue();
                HomeCards.ElapsedTimeText(function0, composer, RecomposeScopeImplKt.updateChangedFlags(this.updateChanged | 1));
                break;
            default:
                // A value of the wrong type for the chosen branch throws ClassCastException here.
                Pairing pairing = (Pairing) this.value;
                Composer composer2 = (Composer) obj;
                ((Integer) obj2).intValue();
                HomeComponents.ImageInfoSection(pairing, composer2, RecomposeScopeImplKt.updateChangedFlags(this.updateChanged | 1));
                break;
        }
        return R2.p_2.a;
    }
}
