/*
 * Packages four composable calls as one Function2 whose variant the constructor fixes:
 * MainActivity.MainContent, HomeComponents.PhotoEditDialog, SettingsScreenKt.settingsScreen and
 * UiUtils.ProxyOptionCard. invoke takes its first argument as the Composer, ignores the second,
 * casts the shared fields back to the types its variant needs and returns Unit.
 */
package app.dodo.dalnetro;

import androidx.compose.runtime.Composer;

import ping2.PingSettings;

import app.dodo.dalnetro.geo.UiUtils;
import app.dodo.dalnetro.home.HomeComponents;
import app.dodo.dalnetro.home.HomeState2;
import app.dodo.dalnetro.settings.SettingsScreenKt;
import core.Function;
import core.Unit;
import functions.Clock;
import functions.Function1;
import functions.Function2;

public final class ComposeLambda implements Function2 {

    public final int variant;

    /**
     * target, input, value and action hold different types per variant: value is a String in
     * variants 0, 1 and 3 but a Clock in variant 2, so a field read under the wrong variant fails
     * its cast.
     */
    public final Object target;

    public final Object input;

    public final Object value;

    public final boolean enabled;

    public final Function action;

    /**
     * No constructor stores its trailing int; the types and order of the other parameters pick the
     * variant.
     */
    public ComposeLambda(String str, boolean enabled, Function1 function1, Clock clock, Clock clock2, int i) {
        this.variant = 1;
        this.value = str;
        this.enabled = enabled;
        this.target = function1;
        this.input = clock;
        this.action = clock2;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.variant) {
            case 0:
                // Variant 0 passes 3073 through b_2.z where the other variants pass 1.
                int i = MainActivity.STABLE;
                ((MainActivity) this.target).MainContent((HomeState2) this.input, this.enabled, (String) this.value, (androidx.compose.runtime.internal.e_2) this.action, (Composer) obj, androidx.compose.runtime.b_2.z(3073));
                return Unit.INSTANCE;
            case 1:
                HomeComponents.PhotoEditDialog((String) this.value, this.enabled, (Function1) this.target, (Clock) this.input, (Clock) this.action, (Composer) obj, androidx.compose.runtime.b_2.z(1));
                return Unit.INSTANCE;
            case 2:
                SettingsScreenKt.settingsScreen((PingSettings) this.target, (Function1) this.input, (Clock) this.value, this.enabled, (Function1) this.action, (Composer) obj, androidx.compose.runtime.b_2.z(1));
                return Unit.INSTANCE;
            default:
                UiUtils.ProxyOptionCard(this.enabled, (androidx.compose.ui.graphics.vector.f_2) this.target, (String) this.value, (String) this.input, (Clock) this.action, (Composer) obj, androidx.compose.runtime.b_2.z(1));
                return Unit.INSTANCE;
        }
    }

    public ComposeLambda(MainActivity mainActivity, HomeState2 homeState2, boolean enabled, String str, androidx.compose.runtime.internal.e_2 slotContent, int i) {
        this.variant = 0;
        this.target = mainActivity;
        this.input = homeState2;
        this.enabled = enabled;
        this.value = str;
        this.action = slotContent;
    }

    public ComposeLambda(PingSettings pingSettings, Function1 function1, Clock clock, boolean enabled, Function1 function12, int i) {
        this.variant = 2;
        this.target = pingSettings;
        this.input = function1;
        this.value = clock;
        this.enabled = enabled;
        this.action = function12;
    }

    /**
     * The two strings go to value and input and reach ProxyOptionCard in that order, after enabled
     * and the icon.
     */
    public ComposeLambda(boolean enabled, androidx.compose.ui.graphics.vector.f_2 icon, String str, String str2, Clock clock, int i) {
        this.variant = 3;
        this.enabled = enabled;
        this.target = icon;
        this.value = str;
        this.input = str2;
        this.action = clock;
    }
}
