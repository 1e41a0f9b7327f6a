/*
 * Wraps one of two HomeCards composables as a two-argument function: invoke takes the composer and
 * an Integer, then calls NetworkStatusRow or StepIndicator with the stored text, colour and
 * number. The constructor used fixes classId, and target holds a NetworkType or a modifier to
 * match that choice.
 */
package app.dodo.dalnetro.home;

import app.network.NetworkType;

public final class HomeScreenLambda implements functions.Function2 {
    // 0 draws a network status row, 1 a step indicator
    public final int classId;
    public final long color;
    public final Object target;
    public final int number;
    public final String text;

    /**
     * Sets classId 1, so invoke takes the StepIndicator branch and casts target back to a
     * modifier.
     */
    public HomeScreenLambda(int number, int changed, long color, androidx.compose.ui.t modifier, String text) {
        this.classId = 1;
        this.text = text;
        this.number = number;
        this.color = color;
        this.target = modifier;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        ((Integer) obj2).getClass();
        int changedFlags;
        switch (this.classId) {
            case 0:
                androidx.compose.runtime.m_2 changedInstance = (androidx.compose.runtime.m_2) obj;
                // Case 0 passes 1 to b_2.z where the default passes 3073, and the cast of target
                // to NetworkType holds only because the second constructor built this object.
                changedFlags = androidx.compose.runtime.b_2.z(1);
                HomeCards.NetworkStatusRow((NetworkType) this.target, this.text, this.color, changedInstance, changedFlags, this.number);
                break;
            default:
                androidx.compose.runtime.m_2 composer = (androidx.compose.runtime.m_2) obj;
                changedFlags = androidx.compose.runtime.b_2.z(3073);
                HomeCards.StepIndicator(this.number, changedFlags, this.color, composer, (androidx.compose.ui.t) this.target, this.text);
                break;
        }
        return LocaleTable.Unit.INSTANCE;
    }

    /**
     * Sets classId 0 so invoke draws NetworkStatusRow; the last argument becomes number.
     */
    public HomeScreenLambda(NetworkType networkType, String str, long j, int i, int i2) {
        this.classId = 0;
        this.target = networkType;
        this.text = str;
        this.color = j;
        this.number = i2;
    }
}
