/*
 * Stores every argument of a SettingsComposables.textInputField call and replays that call in f()
 * with the composer passed there. flagsA and flagsB pass through androidx.compose.runtime.b_2.z,
 * flagsA with its low bit forced on. flagsC is forwarded unchanged.
 */
package app.dodo.dalnetro.settings;

import app.dodo.dalnetro.geo.SettingsComposables;

public final class LabeledFieldContent implements c3.e_2 {

    public final androidx.compose.ui.t modifier;
    public final String label;
    public final boolean singleLine;
    public final boolean readOnly;
    public final c3.c_2 valueContent;
    public final String errorText;
    public final String supportingText;
    public final String hint;
    public final boolean enabled;
    public final Integer maxLength;
    public final int keyboardType;
    public final int maxLines;
    public final int minLines;
    public final int flagsA;
    public final int flagsB;
    public final int flagsC;

    /**
     * maxLength is the only boxed parameter, so it is the one that can be null; it is passed on to
     * textInputField as given.
     */
    public LabeledFieldContent(String label, c3.c_2 valueContent, androidx.compose.ui.t modifier, String hint, String supportingText, String errorText, boolean enabled, int maxLines, int minLines, Integer maxLength, int keyboardType, boolean singleLine, boolean readOnly, int flagsA, int flagsB, int flagsC) {
        this.label = label;
        this.valueContent = valueContent;
        this.modifier = modifier;
        this.hint = hint;
        this.supportingText = supportingText;
        this.errorText = errorText;
        this.enabled = enabled;
        this.maxLines = maxLines;
        this.minLines = minLines;
        this.maxLength = maxLength;
        this.keyboardType = keyboardType;
        this.singleLine = singleLine;
        this.readOnly = readOnly;
        this.flagsA = flagsA;
        this.flagsB = flagsB;
        this.flagsC = flagsC;
    }

    @Override
    public final Object f(Object composerObject, Object changedObject) {
        androidx.compose.runtime.m_2 composer = (androidx.compose.runtime.m_2) composerObject;
        ((Number) changedObject).intValue();
        // flagsA | 1 sets the low bit, so 4 becomes 5. flagsB reaches b_2.z without that bit, so
        // an even flagsB stays even.
        int updatedFlags = androidx.compose.runtime.b_2.z(this.flagsA | 1);
        int updatedFlags1 = androidx.compose.runtime.b_2.z(this.flagsB);
        SettingsComposables.textInputField(this.label, this.valueContent, this.modifier, this.hint, this.supportingText, this.errorText, this.enabled, this.maxLines, this.minLines, this.maxLength, this.keyboardType, this.singleLine, this.readOnly, composer, updatedFlags, updatedFlags1, this.flagsC);
        return R2.p_2.a;
    }
}
