/*
 * Draws a single tinted element chosen by kind. Kinds 0 and 1 pass the stored vector to S_2.b with
 * a modifier from H0_2.i, at 20 and 18 respectively. Any other kind passes the stored string to
 * a3_2.b with v_2.k and with 14 packed by AppUtils.packIntToLong. The tint field is used by all
 * three.
 */
package app.dodo.dalnetro.home;

import androidx.compose.material3.a3_2;
import functions.Function2;
import lang.Unit;
import e3.AppUtils;

public final class IconTextLambda implements Function2 {
    public final int kind;

    /**
     * An f_2 vector for kinds 0 and 1 and a String otherwise; if content and kind do not match,
     * invoke throws ClassCastException.
     */
    public final Object content;

    /**
     * Passed unchanged to the draw call of every kind.
     */
    public final long tint;

    public IconTextLambda(Object content, long tint, int kind) {
        this.kind = kind;
        this.content = content;
        this.tint = tint;
    }

    @Override
    public final Object invoke(Object composerObject, Object changedObject) {
        switch (this.kind) {
            case 0:
                androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer) composerObject;
                // As in the other lambdas, drawing happens unless the low two bits of changed
                // equal 2 while the composer is skipping.
                if ((((Number) changedObject).intValue() & 3) != 2 || !((androidx.compose.runtime.ComposerImpl) composer).getSkipping()) {
                    androidx.compose.material3.S_2.b((androidx.compose.ui.graphics.vector.f_2) this.content, null, androidx.compose.foundation.layout.H0_2.i(androidx.compose.ui.q.a, 20.0f), this.tint, (androidx.compose.runtime.Composer) composer, 432, 0);
                } else {
                    ((androidx.compose.runtime.ComposerImpl) composer).skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 1:
                androidx.compose.runtime.Composer composer2 = (androidx.compose.runtime.Composer) composerObject;
                if ((((Number) changedObject).intValue() & 3) != 2 || !((androidx.compose.runtime.ComposerImpl) composer2).getSkipping()) {
                    androidx.compose.material3.S_2.b((androidx.compose.ui.graphics.vector.f_2) this.content, null, androidx.compose.foundation.layout.H0_2.i(androidx.compose.ui.q.a, 18), this.tint, (androidx.compose.runtime.Composer) composer2, 432, 0);
                } else {
                    ((androidx.compose.runtime.ComposerImpl) composer2).skipToGroupEnd();
                }
                return Unit.INSTANCE;
            default:
                androidx.compose.runtime.Composer composer3 = (androidx.compose.runtime.Composer) composerObject;
                if ((((Number) changedObject).intValue() & 3) != 2 || !((androidx.compose.runtime.ComposerImpl) composer3).getSkipping()) {
                    // Unlike the delete text in ToggleTask kind 1, this text call also passes
                    // v_2.k.
                    a3_2.b((String) this.content, null, this.tint, AppUtils.packIntToLong(14), null, androidx.compose.ui.text.font.v_2.k, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, (androidx.compose.runtime.Composer) composer3, 199680, 0, 131026);
                } else {
                    ((androidx.compose.runtime.ComposerImpl) composer3).skipToGroupEnd();
                }
                return Unit.INSTANCE;
        }
    }
}
