/*
 * Captures arguments as a Compose restart block for one of five HomeLayoutKt composables selected
 * by kind: 0 ActionRow, 1 BannerCard, 2 ConnectControl, 3 ListSection and any other value
 * LinkButtonRow. style and callbacks are typed and shared by all kinds, while subject and extra
 * are generic and their types depend on kind. Every branch replays the call with the stored
 * changed mask ORed with 1 through updateChangedFlags.
 */
package app.dodo.dalnetro.home.layout;

import java.util.List;

public final class LayoutLineLambda implements kotlin.jvm.functions.Function2 {
    /** Selects which composable this lambda restarts. */
    public final int kind;
    /**
     * A HomeScreenState for kinds 0 to 3, but the LinkButton for the link-button form.
     */
    public final Object subject;
    public final HomeThemeStyle style;
    public final HomeCallbacks callbacks;
    /**
     * Kind 0 keeps onAction here, kinds 1, 2 and 3 keep a Banner, ConnectOptions and List
     * respectively, and the link-button form keeps its modifier.
     */
    public final Object extra;
    public final int changed;

    /**
     * Always builds the link-button form, which invoke handles in its default branch.
     */
    public LayoutLineLambda(app.layout.LinkButton linkButton, HomeThemeStyle homeThemeStyle, HomeCallbacks callbacks, androidx.compose.ui.t modifier, int changed) {
        this.kind = 4;
        this.subject = linkButton;
        this.style = homeThemeStyle;
        this.callbacks = callbacks;
        this.extra = modifier;
        this.changed = changed;
    }

    /**
     * Always builds kind 0, the ActionRow form.
     */
    public LayoutLineLambda(HomeThemeStyle homeThemeStyle, HomeScreenState homeScreenState, HomeCallbacks callbacks, kotlin.jvm.functions.Function0 onAction, int changed) {
        this.kind = 0;
        this.style = homeThemeStyle;
        this.subject = homeScreenState;
        this.callbacks = callbacks;
        this.extra = onAction;
        this.changed = changed;
    }

    /**
     * The caller picks kind and obj must match it: a Banner for 1, ConnectOptions for 2 or a List
     * for 3; kind 0 would need obj to be a Function0, and the default branch would need subject to
     * be a LinkButton.
     */
    public LayoutLineLambda(Object obj, HomeThemeStyle homeThemeStyle, HomeScreenState homeScreenState, HomeCallbacks callbacks, int changed, int kind) {
        this.kind = kind;
        this.extra = obj;
        this.style = homeThemeStyle;
        this.subject = homeScreenState;
        this.callbacks = callbacks;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // No branch reads the Integer argument's value; it is only unboxed or type-checked.
        switch (this.kind) {
            case 0:
                HomeScreenState state = (HomeScreenState) this.subject;
                kotlin.jvm.functions.Function0 onAction = (kotlin.jvm.functions.Function0) this.extra;
                androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer) obj;
                ((Integer) obj2).intValue();
                HomeLayoutKt.ActionRow(this.style, state, this.callbacks, onAction, composer, androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                break;
            case 1:
                app.layout.Banner banner = (app.layout.Banner) this.extra;
                HomeScreenState state2 = (HomeScreenState) this.subject;
                androidx.compose.runtime.Composer composer2 = (androidx.compose.runtime.Composer) obj;
                ((Integer) obj2).intValue();
                HomeLayoutKt.BannerCard(banner, this.style, state2, this.callbacks, composer2, androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                break;
            case 2:
                app.layout.ConnectOptions connectOptions = (app.layout.ConnectOptions) this.extra;
                HomeScreenState state3 = (HomeScreenState) this.subject;
                androidx.compose.runtime.Composer composer3 = (androidx.compose.runtime.Composer) obj;
                ((Integer) obj2).intValue();
                HomeLayoutKt.ConnectControl(connectOptions, this.style, state3, this.callbacks, composer3, androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                break;
            case 3:
                HomeScreenState state4 = (HomeScreenState) this.subject;
                androidx.compose.runtime.Composer composer4 = (androidx.compose.runtime.Composer) obj;
                ((Integer) obj2).getClass();
                // Cast to a raw List, so element types are not checked here.
                HomeLayoutKt.ListSection((List) this.extra, this.style, state4, this.callbacks, composer4, androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                break;
            default:
                app.layout.LinkButton linkButton = (app.layout.LinkButton) this.subject;
                androidx.compose.ui.t modifier = (androidx.compose.ui.t) this.extra;
                androidx.compose.runtime.Composer composer5 = (androidx.compose.runtime.Composer) obj;
                ((Integer) obj2).intValue();
                HomeLayoutKt.LinkButtonRow(linkButton, this.style, this.callbacks, modifier, composer5, androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                break;
        }
        return kotlin.Unit.INSTANCE;
    }
}
