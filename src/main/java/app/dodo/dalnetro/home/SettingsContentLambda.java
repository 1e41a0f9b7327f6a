/*
 * Defers a language picker composable until a Composer is supplied: kind 0 calls
 * LanguagePickerKt.LanguagePicker and every other kind calls languageScreen in the settings
 * package, both with the same option and the same two callbacks.
 */
package app.dodo.dalnetro.home;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/** Composable lambda that renders a language picker, selected by kind. */
public final class SettingsContentLambda implements Function2 {
    public final int kind;
    public final app.dodo.dalnetro.settings.LanguageOption settings;
    public final Function1 onSelect;
    public final Function0 onDismiss;

    /**
     * The changed argument is not stored; both branches of invoke pass the constant 1 through
     * b_2.z instead, so the flags are the same on every call.
     */
    public SettingsContentLambda(app.dodo.dalnetro.settings.LanguageOption settings, Function1 onSelect, Function0 onDismiss, int changed, int kind) {
        this.kind = kind;
        this.settings = settings;
        this.onSelect = onSelect;
        this.onDismiss = onDismiss;
    }

    @Override
    public Object invoke(Object $composer, Object $changed) {
        switch (kind) {
            case 0:
                LanguagePickerKt.LanguagePicker(settings, onSelect, onDismiss, (androidx.compose.runtime.Composer) $composer, androidx.compose.runtime.b_2.z(1));
                return Unit.INSTANCE;
            default:
                app.dodo.dalnetro.settings.LanguagePicker.languageScreen(settings, onSelect, onDismiss, (androidx.compose.runtime.Composer) $composer, androidx.compose.runtime.b_2.z(1));
                return Unit.INSTANCE;
        }
    }
}
