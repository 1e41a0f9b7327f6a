/*
 * Renders one of two pieces of UI, chosen by mode: 0 draws a Cancel row through
 * GeoUtils.ToggleRow, and any other value draws a text field bound to valueState with a 1280 to
 * 1500 placeholder. Each branch builds its callback from valueState only when L() returns
 * androidx.compose.runtime.l_2.a, and reuses that object on later passes. Both branches use the
 * same skip test on changedObject and both return R2.p_2.a.
 */
package app.dodo.dalnetro.settings;

import app.dodo.dalnetro.geo.GeoDatFiles;
import app.dodo.dalnetro.geo.GeoUtils;
import app.dodo.dalnetro.geo.SettingsComposables;
import state.StateAction;
import actions.ValueCallback;

import java.util.List;

public final class CancelAndRangeContent implements c3.e_2 {

    /**
     * 0 selects the Cancel row; every other value selects the range field.
     */
    public final int mode;
    public final boolean russian;
    public final androidx.compose.runtime.n0_2 valueState;

    public CancelAndRangeContent(boolean russian, androidx.compose.runtime.n0_2 valueState, int mode) {
        this.mode = mode;
        this.russian = russian;
        this.valueState = valueState;
    }

    @Override
    public final Object f(Object composerObject, Object changedObject) {
        int mode = this.mode;
        R2.p_2 unit = R2.p_2.a;
        boolean russian = this.russian;
        androidx.compose.runtime.f0_2 empty = androidx.compose.runtime.l_2.a;
        androidx.compose.runtime.n0_2 valueState = this.valueState;
        switch (mode) {
            case 0:
                androidx.compose.runtime.m_2 cancelComposer = (androidx.compose.runtime.m_2) composerObject;
                // Drawing is skipped only when changedObject & 3 equals 2 and B() is true; for
                // example, changed 2 with B() false still draws the row.
                if ((((Number) changedObject).intValue() & 3) == 2) {
                    androidx.compose.runtime.t skipComposer = (androidx.compose.runtime.t) cancelComposer;
                    if (skipComposer.B()) {
                        skipComposer.R();
                        break;
                    }
                }
                List fileNames = GeoDatFiles.FILE_NAMES;
                String label = russian ? "Отмена" : "Cancel";
                androidx.compose.runtime.t buttonComposer = (androidx.compose.runtime.t) cancelComposer;
                buttonComposer.W(223833704);
                Object remembered = buttonComposer.L();
                // The StateAction is created only when nothing is stored yet, so it keeps the
                // valueState captured on the first pass.
                if (remembered == empty) {
                    remembered = new StateAction(valueState, 17);
                    buttonComposer.g0(remembered);
                }
                buttonComposer.p(false);
                GeoUtils.ToggleRow(label, (c3.a_2) remembered, false, 0L, buttonComposer, 48, 12);
                break;
            default:
                androidx.compose.runtime.m_2 rangeComposer = (androidx.compose.runtime.m_2) composerObject;
                if ((((Number) changedObject).intValue() & 3) == 2) {
                    androidx.compose.runtime.t skipFieldComposer = (androidx.compose.runtime.t) rangeComposer;
                    if (skipFieldComposer.B()) {
                        skipFieldComposer.R();
                        break;
                    }
                }
                // The value is read from valueState on every pass, so any change to that state
                // shows in the field on the next pass.
                String value = (String) valueState.getValue();
                androidx.compose.runtime.t fieldComposer = (androidx.compose.runtime.t) rangeComposer;
                fieldComposer.W(561121916);
                Object rememberedCallback = fieldComposer.L();
                if (rememberedCallback == empty) {
                    rememberedCallback = new ValueCallback(valueState, 4);
                    fieldComposer.g0(rememberedCallback);
                }
                c3.c_2 onValueChange = (c3.c_2) rememberedCallback;
                fieldComposer.p(false);
                // The placeholder comes from SettingsComposables.localizedText on each pass and is
                // not chosen from the russian field.
                String placeholder = SettingsComposables.localizedText("От 1280 до 1500", "1280 to 1500", fieldComposer);
                fieldComposer.W(561124949);
                // When russian is true, errorText is null and localizedText is not called;
                // otherwise it holds the localized range message.
                String errorText = russian ? null : SettingsComposables.localizedText("Введите целое число от 1280 до 1500", "Enter an integer from 1280 to 1500", fieldComposer);
                fieldComposer.p(false);
                // Only value, onValueChange, placeholder and errorText vary. All the other
                // arguments are constants, so every instance lays out the field the same way.
                SettingsComposables.textInputField(value, onValueChange, null, placeholder, null, errorText, false, 0, 0, 4, 3, false, false, fieldComposer, 805306416, 6, 6612);
                break;
        }
        return unit;
    }
}
