/*
 * Captures the arguments of one HomeLayoutKt.HomeToggle call as a Compose restart block. invoke
 * takes the composer, unboxes the Integer argument, and calls HomeToggle with the checked and
 * enabled flags, style, state, callbacks and the stored changed mask with bit 0 set through
 * updateChangedFlags.
 */
package app.dodo.dalnetro.home.layout;

public final class LayoutToggleLambda implements kotlin.jvm.functions.Function2 {
    public final int kind;
    public final boolean checked;
    public final boolean enabled;
    public final HomeThemeStyle style;
    public final HomeScreenState state;
    public final HomeCallbacks callbacks;
    public final int changed;

    public LayoutToggleLambda(boolean z, boolean z2, HomeThemeStyle style, HomeScreenState state, HomeCallbacks callbacks, int changed, int kind) {
        this.kind = kind;
        this.checked = z;
        this.enabled = z2;
        this.style = style;
        this.state = state;
        this.callbacks = callbacks;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Both branches make the same HomeToggle call, so kind does not change what is called.
        switch (this.kind) {
            case 0:
                androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer) obj;
                ((Integer) obj2).intValue();
                HomeLayoutKt.HomeToggle(this.checked, this.enabled, this.style, this.state, this.callbacks, composer, androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                break;
            default:
                androidx.compose.runtime.Composer composer2 = (androidx.compose.runtime.Composer) obj;
                ((Integer) obj2).intValue();
                HomeLayoutKt.HomeToggle(this.checked, this.enabled, this.style, this.state, this.callbacks, composer2, androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                break;
        }
        return kotlin.Unit.INSTANCE;
    }
}
