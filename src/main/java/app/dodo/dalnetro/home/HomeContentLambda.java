/*
 * Wraps one of seven composable calls in a Function2 so it can run later with a Composer; kind
 * picks the target, and first, second and third carry its three arguments as untyped Objects. On
 * invoke, the stored arguments are cast to the types the chosen target expects, the stored changed
 * flags get their lowest bit set before passing through b_2.z, and Unit is returned. The $changed
 * argument of invoke is ignored, so every call reuses the flags captured at construction.
 */
package app.dodo.dalnetro.home;

import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/** Composable lambda that renders one of several Home and layout composables, selected by kind. */
public final class HomeContentLambda implements Function2 {
    /**
     * Selects the target in invoke: 0 to 5 map to the HomeComponents and HomeLayout calls, and any
     * other value, negative ones included, falls through to SettingsIcon.
     */
    public final int kind;
    /**
     * Untyped so one class can serve every kind; a value of the wrong type for the chosen kind
     * fails with ClassCastException only when invoke runs, not at construction.
     */
    public final Object first;
    public final Object second;
    public final Object third;
    public final int changed;

    public HomeContentLambda(Object first, Object second, Object third, int changed, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.changed = changed;
    }

    @Override
    public Object invoke(Object $composer, Object $changed) {
        switch (kind) {
            case 0:
                // Example: with changed 4 the value handed to b_2.z is 5, and with changed 5 it
                // stays 5, since the bit is only set, never toggled.
                HomeComponents.SubscriptionStatusItem((app.dodo.dalnetro.geo.GeoSource) first, (List) second, (androidx.compose.ui.Modifier) third, (androidx.compose.runtime.Composer) $composer, androidx.compose.runtime.b_2.z(changed | 1));
                return Unit.INSTANCE;
            case 1:
                HomeComponents.LabeledActionItem((String) first, (String) second, (Function0) third, (androidx.compose.runtime.Composer) $composer, androidx.compose.runtime.b_2.z(changed | 1));
                return Unit.INSTANCE;
            case 2:
                HomeComponents.ringItem((HomeState2) first, (HeaderBranding) second, (Function0) third, (androidx.compose.runtime.Composer) $composer, androidx.compose.runtime.b_2.z(changed | 1));
                return Unit.INSTANCE;
            case 3:
                app.dodo.dalnetro.home.layout.HomeLayout.HomeScreen((T0.G_2) first, (app.dodo.dalnetro.home.layout.HomeThemeStyle) second, (app.dodo.dalnetro.home.layout.HomeScreenState) third, (androidx.compose.runtime.Composer) $composer, androidx.compose.runtime.b_2.z(changed | 1));
                return Unit.INSTANCE;
            case 4:
                app.dodo.dalnetro.home.layout.HomeLayout.HomeContent((app.dodo.dalnetro.home.layout.HomeThemeStyle) first, (app.dodo.dalnetro.home.layout.HomeScreenState) second, (app.dodo.dalnetro.home.layout.HomeCallbacks) third, (androidx.compose.runtime.Composer) $composer, androidx.compose.runtime.b_2.z(changed | 1));
                return Unit.INSTANCE;
            case 5:
                app.dodo.dalnetro.home.layout.HomeLayout.HomeBackground((T0.i_2) first, (app.dodo.dalnetro.home.layout.HomeThemeStyle) second, (Function1) third, (androidx.compose.runtime.Composer) $composer, androidx.compose.runtime.b_2.z(changed | 1));
                return Unit.INSTANCE;
            default:
                app.dodo.dalnetro.geo.SettingsIcons.SettingsIcon((String) first, (String) second, (Function1) third, (androidx.compose.runtime.Composer) $composer, androidx.compose.runtime.b_2.z(changed | 1));
                return Unit.INSTANCE;
        }
    }
}
