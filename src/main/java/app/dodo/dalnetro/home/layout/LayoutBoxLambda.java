/*
 * Captures arguments as a Compose restart block for one of three composables picked by kind: 0 is
 * HomeLayoutKt.HomeBox, 1 is HomeLayoutKt.TimedBox and any other value is SlotSwitchUi.SlotSwitch.
 * The first constructor always builds the SlotSwitch form; the second takes kind from the caller,
 * and its extra object must be HomeCallbacks for 0 or a Function0 for 1.
 */
package app.dodo.dalnetro.home.layout;

public final class LayoutBoxLambda implements kotlin.jvm.functions.Function2 {
    /** Selects which composable this lambda restarts. */
    public final int kind;
    public final boolean flag;
    public final Object primary;
    public final Object secondary;
    public final Object extra;
    /**
     * For kinds 0 and 1 this is the changed mask, ORed with 1 on replay; for the SlotSwitch form
     * it is the defaults mask passed as the last argument.
     */
    public final int flags;

    public LayoutBoxLambda(boolean z, androidx.compose.runtime.internal.e_2 e_2, androidx.compose.runtime.internal.e_2 e_22, androidx.compose.ui.t tVar, int changed, int defaults) {
        this.kind = 2;
        this.flag = z;
        this.primary = e_2;
        this.secondary = e_22;
        this.extra = tVar;
        this.flags = defaults;
    }

    /**
     * Only kinds 0 and 1 fit the types this constructor stores; the default branch would need
     * primary to be an androidx.compose.runtime.internal.e_2 and would otherwise throw
     * ClassCastException.
     */
    public LayoutBoxLambda(boolean z, HomeThemeStyle homeThemeStyle, HomeScreenState homeScreenState, Object obj, int changed, int kind) {
        this.kind = kind;
        this.flag = z;
        this.primary = homeThemeStyle;
        this.secondary = homeScreenState;
        this.extra = obj;
        this.flags = changed;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Each branch rebuilds typed values from primary, secondary and extra by cast, then
        // returns Unit.
        switch (this.kind) {
            case 0:
                HomeThemeStyle homeThemeStyle = (HomeThemeStyle) this.primary;
                HomeScreenState homeScreenState = (HomeScreenState) this.secondary;
                HomeCallbacks callbacks = (HomeCallbacks) this.extra;
                androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer) obj;
                ((Integer) obj2).intValue();
                HomeLayoutKt.HomeBox(this.flag, homeThemeStyle, homeScreenState, callbacks, composer, androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(this.flags | 1));
                break;
            case 1:
                HomeThemeStyle homeThemeStyle2 = (HomeThemeStyle) this.primary;
                HomeScreenState homeScreenState2 = (HomeScreenState) this.secondary;
                kotlin.jvm.functions.Function0 onTimeout = (kotlin.jvm.functions.Function0) this.extra;
                androidx.compose.runtime.Composer composer2 = (androidx.compose.runtime.Composer) obj;
                ((Integer) obj2).intValue();
                HomeLayoutKt.TimedBox(this.flag, homeThemeStyle2, homeScreenState2, onTimeout, composer2, androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(this.flags | 1));
                break;
            default:
                Object obj3 = this.primary;
                Object obj4 = this.secondary;
                Object obj5 = this.extra;
                androidx.compose.runtime.Composer composer3 = (androidx.compose.runtime.Composer) obj;
                ((Integer) obj2).getClass();
                // This call uses the fixed mask 433 instead of a stored one.
                app.dodo.dalnetro.ui.SlotSwitchUi.SlotSwitch(this.flag, (androidx.compose.runtime.internal.e_2) obj3, (androidx.compose.runtime.internal.e_2) obj4, (androidx.compose.ui.t) obj5, composer3, androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(433), this.flags);
                break;
        }
        return kotlin.Unit.INSTANCE;
    }
}
