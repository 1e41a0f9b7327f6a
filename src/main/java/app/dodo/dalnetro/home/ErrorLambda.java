/*
 * Replays one of three composables with two strings and an int, chosen by switchId. Both 0 and 1
 * draw HomeComponents.ThumbnailImage, 2 draws HomeComponents.TitleSubtitleText, and any other
 * value draws AppUiHelpers.LabeledRow.
 */
package app.dodo.dalnetro.home;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import app.dodo.dalnetro.geo.AppUiHelpers;

public final class ErrorLambda implements c3.e_2 {
    public final int switchId;
    public final String subtitle;
    /**
     * For ThumbnailImage this is a plain argument and the flags are the constant 385. For the two
     * text rows it is the changed flags, so a text of 4 reaches updateChangedFlags as 5.
     */
    public final int text;
    public final String title;

    public ErrorLambda(int i, int i2, String str, String str2) {
        this.switchId = i2;
        this.title = str;
        this.subtitle = str2;
        this.text = i;
    }

    /**
     * Fills the same fields in a different parameter order, with switchId last instead of second.
     */
    public ErrorLambda(String str, String str2, int i, int i2, int i3) {
        this.switchId = i3;
        this.title = str;
        this.subtitle = str2;
        this.text = i;
    }

    @Override
    public final Object f(Object obj, Object obj2) {
        int switchId = this.switchId;
        Composer composer = (Composer) obj;
        ((Integer) obj2).getClass();
        switch (switchId) {
            case 0:
                HomeComponents.ThumbnailImage(this.title, this.subtitle, this.text, composer, RecomposeScopeImplKt.updateChangedFlags(385));
                break;
            case 1:
                HomeComponents.ThumbnailImage(this.title, this.subtitle, this.text, composer, RecomposeScopeImplKt.updateChangedFlags(385));
                break;
            case 2:
                HomeComponents.TitleSubtitleText(this.title, this.subtitle, composer, RecomposeScopeImplKt.updateChangedFlags(this.text | 1));
                break;
            default:
                AppUiHelpers.LabeledRow(this.title, this.subtitle, composer, RecomposeScopeImplKt.updateChangedFlags(this.text | 1));
                break;
        }
        return R2.p_2.a;
    }
}
