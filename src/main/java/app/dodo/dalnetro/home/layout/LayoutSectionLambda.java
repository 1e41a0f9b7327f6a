/*
 * Captures the arguments of one of three composable calls as a Compose restart block, chosen by
 * kind: 0 replays HomeLayoutKt.ServerSection, 1 replays HomeLayoutKt.SubscriptionSection and 2
 * replays ComposeComponents.HomeHeaderCard. Each constructor fixes kind and spreads its arguments
 * over the same generic Object fields, and invoke casts them back by kind, so the field a value
 * lands in depends on which constructor built the object. Every branch passes the stored changed
 * mask with bit 0 set through updateChangedFlags.
 */
package app.dodo.dalnetro.home.layout;

import app.dodo.dalnetro.home.ServerItem;
import app.dodo.dalnetro.home.SubscriptionItem;

import java.util.List;

public final class LayoutSectionLambda implements kotlin.jvm.functions.Function2 {
    /** Selects which composable this lambda restarts. */
    public final int kind;
    /**
     * Holds the list for kind 0, the SubscriptionItem for kind 1 and the title for kind 2.
     */
    public final Object payload;
    /**
     * Holds onClick for kind 0, the ServerItem for kind 1 and onFirst for kind 2; kind 1 carries
     * no click function.
     */
    public final Object extra;
    /**
     * Holds the HomeThemeStyle for kinds 0 and 1, but the subtitle string for kind 2.
     */
    public final Object style;
    /**
     * Holds the HomeScreenState for kinds 0 and 1, and onSecond for kind 2.
     */
    public final Object state;
    /**
     * Holds the HomeCallbacks for kinds 0 and 1, and the modifier for kind 2.
     */
    public final Object handler;
    public final boolean flag;
    public final int changed;

    /**
     * Builds kind 2; the subtitle goes into style and the modifier into handler, matching the
     * default branch of invoke.
     */
    public LayoutSectionLambda(String title, String subtitle, boolean flag, kotlin.jvm.functions.Function0 onFirst, kotlin.jvm.functions.Function0 onSecond, androidx.compose.ui.t modifier, int changed) {
        this.kind = 2;
        this.payload = title;
        this.style = subtitle;
        this.flag = flag;
        this.extra = onFirst;
        this.state = onSecond;
        this.handler = modifier;
        this.changed = changed;
    }

    public LayoutSectionLambda(List list, HomeThemeStyle homeThemeStyle, HomeScreenState homeScreenState, HomeCallbacks callbacks, boolean flag, kotlin.jvm.functions.Function0 onClick, int changed) {
        this.kind = 0;
        this.payload = list;
        this.style = homeThemeStyle;
        this.state = homeScreenState;
        this.handler = callbacks;
        this.flag = flag;
        this.extra = onClick;
        this.changed = changed;
    }

    public LayoutSectionLambda(SubscriptionItem subscriptionItem, ServerItem serverItem, HomeThemeStyle homeThemeStyle, HomeScreenState homeScreenState, HomeCallbacks callbacks, boolean flag, int changed) {
        this.kind = 1;
        this.payload = subscriptionItem;
        this.extra = serverItem;
        this.style = homeThemeStyle;
        this.state = homeScreenState;
        this.handler = callbacks;
        this.flag = flag;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The casts in each branch must match what that kind's constructor stored, otherwise
        // invoke throws ClassCastException.
        switch (this.kind) {
            case 0:
                List list = (List) this.payload;
                HomeThemeStyle homeThemeStyle = (HomeThemeStyle) this.style;
                HomeScreenState homeScreenState = (HomeScreenState) this.state;
                HomeCallbacks callbacks = (HomeCallbacks) this.handler;
                kotlin.jvm.functions.Function0 onClick = (kotlin.jvm.functions.Function0) this.extra;
                androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer) obj;
                ((Integer) obj2).getClass();
                HomeLayoutKt.ServerSection(list, homeThemeStyle, homeScreenState, callbacks, this.flag, onClick, composer, androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                break;
            case 1:
                SubscriptionItem subscriptionItem = (SubscriptionItem) this.payload;
                ServerItem serverItem = (ServerItem) this.extra;
                HomeThemeStyle homeThemeStyle2 = (HomeThemeStyle) this.style;
                HomeScreenState homeScreenState2 = (HomeScreenState) this.state;
                HomeCallbacks callbacks2 = (HomeCallbacks) this.handler;
                androidx.compose.runtime.Composer composer2 = (androidx.compose.runtime.Composer) obj;
                ((Integer) obj2).intValue();
                HomeLayoutKt.SubscriptionSection(subscriptionItem, serverItem, homeThemeStyle2, homeScreenState2, callbacks2, this.flag, composer2, androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                break;
            // Any kind other than 0 or 1 lands here, and only the header-card constructor produces
            // such a kind.
            default:
                String str = (String) this.payload;
                String str2 = (String) this.style;
                kotlin.jvm.functions.Function0 onFirst = (kotlin.jvm.functions.Function0) this.extra;
                kotlin.jvm.functions.Function0 onSecond = (kotlin.jvm.functions.Function0) this.state;
                androidx.compose.ui.t modifier = (androidx.compose.ui.t) this.handler;
                androidx.compose.runtime.Composer composer3 = (androidx.compose.runtime.Composer) obj;
                ((Integer) obj2).getClass();
                app.dodo.dalnetro.ui.ComposeComponents.HomeHeaderCard(str, str2, this.flag, onFirst, onSecond, modifier, composer3, androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                break;
        }
        return kotlin.Unit.INSTANCE;
    }
}
