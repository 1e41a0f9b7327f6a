/*
 * Draws a ToggleRow labelled as a cancel button and wired to the stored onCancel callback; kind
 * only decides how the label is produced. Kind 0, and any kind above 1, looks up the "cancel" key
 * with translateText. Kind 1 passes fixed Russian and English words to localizedText. The row gets
 * false and 0 in every kind.
 */
package app.dodo.dalnetro.home;

import app.dodo.dalnetro.geo.GeoUtils;
import app.dodo.dalnetro.geo.SettingsComposables;
import functions.Clock;
import functions.Function2;
import lang.Unit;

public final class CancelButtonLambda implements Function2 {
    /**
     * Values other than 0 and 1 behave exactly like 0, so a new kind needs its own case.
     */
    public final int kind;

    /**
     * Passed straight to ToggleRow; this class never calls it itself.
     */
    public final Clock onCancel;

    public CancelButtonLambda(Clock onCancel, int kind) {
        this.kind = kind;
        this.onCancel = onCancel;
    }

    @Override
    public final Object invoke(Object composerObject, Object changedObject) {
        switch (this.kind) {
            case 0:
                androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer) composerObject;
                if ((((Number) changedObject).intValue() & 3) != 2 || !((androidx.compose.runtime.ComposerImpl) composer).getSkipping()) {
                    GeoUtils.ToggleRow(SettingsComposables.translateText("cancel", composer), this.onCancel, false, 0, (androidx.compose.runtime.Composer) composer, 0, 12);
                } else {
                    ((androidx.compose.runtime.ComposerImpl) composer).skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 1:
                androidx.compose.runtime.Composer composer2 = (androidx.compose.runtime.Composer) composerObject;
                if ((((Number) changedObject).intValue() & 3) != 2 || !((androidx.compose.runtime.ComposerImpl) composer2).getSkipping()) {
                    // This kind bypasses the translation key, so changing the "cancel" entry does
                    // not affect it, and both literals must be kept in step.
                    GeoUtils.ToggleRow(SettingsComposables.localizedText("Отмена", "Cancel", (androidx.compose.runtime.Composer) composer2), this.onCancel, false, 0, (androidx.compose.runtime.Composer) composer2, 0, 12);
                } else {
                    ((androidx.compose.runtime.ComposerImpl) composer2).skipToGroupEnd();
                }
                return Unit.INSTANCE;
            default:
                androidx.compose.runtime.Composer composer3 = (androidx.compose.runtime.Composer) composerObject;
                if ((((Number) changedObject).intValue() & 3) != 2 || !((androidx.compose.runtime.ComposerImpl) composer3).getSkipping()) {
                    GeoUtils.ToggleRow(SettingsComposables.translateText("cancel", composer3), this.onCancel, false, 0, (androidx.compose.runtime.Composer) composer3, 0, 12);
                } else {
                    ((androidx.compose.runtime.ComposerImpl) composer3).skipToGroupEnd();
                }
                return Unit.INSTANCE;
        }
    }
}
