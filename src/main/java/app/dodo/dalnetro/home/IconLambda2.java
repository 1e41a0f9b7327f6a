/*
 * One class backs two deferred composables, chosen by which constructor built it: the
 * ImageVector-first constructor sets kind 0 and renders HomeCards.OptionButton, while the
 * boolean-first constructor sets kind 1 and renders ConnectionCheckScreens.GeoDataScreen. first
 * and second are untyped so both shapes fit, and each branch casts them back.
 */
package app.dodo.dalnetro.home;

import androidx.compose.ui.graphics.vector.ImageVector;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/** Composable lambda that renders an option button or the geo data screen, selected by kind. */
public final class IconLambda2 implements Function2 {
    public final int kind;
    public final Object first;
    public final Object second;
    public final boolean selected;
    public final Function0 onClick;

    /**
     * Neither constructor stores changed; each branch of invoke passes the constant 1 through
     * b_2.z.
     */
    public IconLambda2(ImageVector first, String second, boolean selected, Function0 onClick, int changed) {
        this.kind = 0;
        this.first = first;
        this.second = second;
        this.selected = selected;
        this.onClick = onClick;
    }

    @Override
    public Object invoke(Object $composer, Object $force) {
        switch (kind) {
            case 0:
                androidx.compose.runtime.Composer composer;
                composer = (androidx.compose.runtime.Composer) $composer;
                int $changed2 = androidx.compose.runtime.b_2.z(1);
                HomeCards.OptionButton((ImageVector) first, (String) second, selected, onClick, composer, $changed2);
                return Unit.INSTANCE;
            default:
                androidx.compose.runtime.Composer state;
                state = (androidx.compose.runtime.Composer) $composer;
                int $changed3 = androidx.compose.runtime.b_2.z(1);
                // Here first carries a Function1 and second a List, roles that differ from kind 0;
                // the casts succeed only because the second constructor set kind 1 together with
                // these types.
                app.dodo.dalnetro.settings.ConnectionCheckScreens.GeoDataScreen(selected, (Function1) first, onClick, (List) second, state, $changed3);
                return Unit.INSTANCE;
        }
    }

    public IconLambda2(boolean selected, Function1 first, Function0 onClick, List second, int changed) {
        this.kind = 1;
        this.selected = selected;
        this.first = first;
        this.onClick = onClick;
        this.second = second;
    }
}
