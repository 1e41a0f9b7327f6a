/*
 * Captures arguments as a Compose restart block for HomeLayoutKt.LayoutHeader (kind 0) or
 * HomeLayoutKt.SubscriptionHeader (kind 1 and any other value). The two forms reuse value and
 * flags for different roles, so the constructor that built the object decides how each int is used
 * on replay.
 */
package app.dodo.dalnetro.home.layout;

import app.dodo.dalnetro.home.SubscriptionItem;

public final class LayoutHeaderLambda implements kotlin.jvm.functions.Function2 {
    /** Selects which composable this lambda restarts. */
    public final int kind;
    public final Object subject;
    /**
     * For kind 0 this is the changed mask, ORed with 1 on replay; for kind 1 it is an ordinary int
     * argument passed second to SubscriptionHeader.
     */
    public final int value;
    public final HomeThemeStyle style;
    public final HomeScreenState state;
    public final HomeCallbacks callbacks;
    public final CardOptions options;
    /**
     * For kind 0 this is the defaults mask, passed last as is; for kind 1 it is the changed mask,
     * ORed with 1.
     */
    public final int flags;

    public LayoutHeaderLambda(SubscriptionItem subscriptionItem, int value, HomeThemeStyle style, HomeScreenState state, HomeCallbacks callbacks, CardOptions options, int flags) {
        this.kind = 1;
        this.subject = subscriptionItem;
        this.value = value;
        this.style = style;
        this.state = state;
        this.callbacks = callbacks;
        this.options = options;
        this.flags = flags;
    }

    /**
     * Builds kind 0; the title string is stored in subject.
     */
    public LayoutHeaderLambda(HomeThemeStyle style, HomeScreenState state, HomeCallbacks callbacks, CardOptions options, String str, int value, int flags) {
        this.kind = 0;
        this.style = style;
        this.state = state;
        this.callbacks = callbacks;
        this.options = options;
        this.subject = str;
        this.value = value;
        this.flags = flags;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                String title = (String) this.subject;
                androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer) obj;
                ((Integer) obj2).getClass();
                HomeLayoutKt.LayoutHeader(this.style, this.state, this.callbacks, this.options, title, composer, androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(this.value | 1), this.flags);
                break;
            default:
                // subject holds the SubscriptionItem given to the first constructor.
                SubscriptionItem target = (SubscriptionItem) this.subject;
                androidx.compose.runtime.Composer composer2 = (androidx.compose.runtime.Composer) obj;
                ((Integer) obj2).intValue();
                HomeLayoutKt.SubscriptionHeader(target, this.value, this.style, this.state, this.callbacks, this.options, composer2, androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(this.flags | 1));
                break;
        }
        return kotlin.Unit.INSTANCE;
    }
}
