/*
 * Replays one of three composables chosen by switchId. Value 0 draws HomeCards.ServiceServerBadge
 * from a String, 1 draws HomeCards.AlertRow from a ProviderNotice, and anything else draws
 * ComposeComponents.ColoredIcon from an ImageVector.
 */
package app.dodo.dalnetro.home;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.graphics.vector.ImageVector;
import app.dodo.dalnetro.ui.ComposeComponents;
import app.subscription.ProviderNotice;

public final class IconLambda implements c3.e_2 {
    public final int switchId;
    public final long color;
    /**
     * In branches 0 and 1 this is passed as the final argument, after changed flags fixed at 1.
     * For the icon it becomes the changed flags with the lowest bit set, so a value of 2 arrives
     * as 2 in the first case and as 3 in the second.
     */
    public final int flags;
    public final Object value;

    /**
     * The last argument picks the branch and the fourth becomes flags.
     */
    public IconLambda(Object obj, long j, int i, int i2, int i3) {
        this.switchId = i3;
        this.value = obj;
        this.color = j;
        this.flags = i2;
    }

    /**
     * Always selects the icon branch.
     */
    public IconLambda(ImageVector imageVector, long j, int i) {
        this.switchId = 2;
        this.value = imageVector;
        this.color = j;
        this.flags = i;
    }

    @Override
    public final Object f(Object obj, Object obj2) {
        int i = this.switchId;
        Composer composer = (Composer) obj;
        Integer num = (Integer) obj2;
        switch (i) {
            case 0:
                String str = (String) this.value;
                num.getClass();
                HomeCards.ServiceServerBadge(str, this.color, composer, RecomposeScopeImplKt.updateChangedFlags(1), this.flags);
                break;
            case 1:
                ProviderNotice providerNotice = (ProviderNotice) this.value;
                num.getClass();
                HomeCards.AlertRow(providerNotice, this.color, composer, RecomposeScopeImplKt.updateChangedFlags(1), this.flags);
                break;
            default:
                ImageVector imageVector = (ImageVector) this.value;
                num.getClass();
                ComposeComponents.ColoredIcon(imageVector, this.color, composer, RecomposeScopeImplKt.updateChangedFlags(this.flags | 1));
                break;
        }
        return R2.p_2.a;
    }
}
