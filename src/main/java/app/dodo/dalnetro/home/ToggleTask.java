/*
 * Five shared singletons, told apart only by kind, each draw one fixed piece of content when
 * called with a composer and a changed mask. Kind 0 passes the close icon and the translated
 * "cancel" text to S_2.b. Kind 1 passes the delete string resource and the text colour to a3_2.b.
 * Kinds 2, 3 and 4 make the same m_2.a.a call with the background colour. HomeComposables,
 * DialogComposables, ContentComposables and PreviewComposables wrap these singletons in e_2
 * holders.
 */
package app.dodo.dalnetro.home;

import androidx.compose.material3.a3_2;
import app.dodo.dalnetro.R;
import app.dodo.dalnetro.geo.AppUiHelpers;
import app.dodo.dalnetro.geo.SettingsComposables;
import app.dodo.dalnetro.ui.ThemeColors;
import functions.Function2;
import lang.Unit;
import delegates.StreamUtils;
import e3.AppUtils;

public final class ToggleTask implements Function2 {
    /**
     * Each instance holds no state except kind, so one object per kind is shared by every caller.
     */
    public static final ToggleTask cancelContent = new ToggleTask(0);
    public static final ToggleTask deleteTextContent = new ToggleTask(1);
    public static final ToggleTask iconContent = new ToggleTask(2);
    public static final ToggleTask sheetContent = new ToggleTask(3);
    public static final ToggleTask previewContent = new ToggleTask(4);

    /**
     * Chooses the branch in invoke; any value above 3 falls to the default branch, which draws the
     * same content as kinds 2 and 3.
     */
    public final int kind;

    public ToggleTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object composerObject, Object changedObject) {
        Object unit = Unit.INSTANCE;
        androidx.compose.runtime.Composer composer;
        int changed;
        switch (this.kind) {
            case 0:
                composer = (androidx.compose.runtime.Composer) composerObject;
                // The low two bits of changed decide skipping. With changed = 6, 6 & 3 is 2, so
                // the draw is left out and skipToGroupEnd runs, but only if the composer is also
                // skipping. With changed = 1 the draw always happens.
                changed = ((Number) changedObject).intValue();
                androidx.compose.runtime.ComposerImpl composerImpl;
                // Skip recomposition when nothing changed and the composer allows skipping
                if ((changed & 3) != 2 || !(composerImpl = (androidx.compose.runtime.ComposerImpl) composer).getSkipping()) {
                    androidx.compose.material3.S_2.b(AppUiHelpers.getCloseIcon(), SettingsComposables.translateText("cancel", composer), null, ThemeColors.getBackgroundColor(), composer, 0, 4);
                } else {
                    composerImpl.skipToGroupEnd();
                }
                return unit;
            case 1:
                composer = (androidx.compose.runtime.Composer) composerObject;
                changed = ((Number) changedObject).intValue();
                androidx.compose.runtime.ComposerImpl composerImpl2;
                if ((changed & 3) != 2 || !(composerImpl2 = (androidx.compose.runtime.ComposerImpl) composer).getSkipping()) {
                    // The label comes from the R.string.delete resource, not from translateText as
                    // the cancel text in kind 0 does. The number 14 is packed to a long by
                    // AppUtils.packIntToLong before it is passed.
                    a3_2.b(StreamUtils.stringResource(R.string.delete, composer), null, ThemeColors.getTextColor(), AppUtils.packIntToLong(14), null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 3072, 0, 131058);
                } else {
                    composerImpl2.skipToGroupEnd();
                }
                return unit;
            case 2:
                composer = (androidx.compose.runtime.Composer) composerObject;
                changed = ((Number) changedObject).intValue();
                androidx.compose.runtime.ComposerImpl composerImpl3;
                if ((changed & 3) != 2 || !(composerImpl3 = (androidx.compose.runtime.ComposerImpl) composer).getSkipping()) {
                    // Kinds 2, 3 and 4 are identical, so changing this call for one of them means
                    // editing every branch it should affect.
                    androidx.compose.material3.m_2.a.a(null, 0.0f, 0.0f, null, ThemeColors.getBackgroundColor(), composer, 196608, 15);
                } else {
                    composerImpl3.skipToGroupEnd();
                }
                return unit;
            case 3:
                composer = (androidx.compose.runtime.Composer) composerObject;
                changed = ((Number) changedObject).intValue();
                androidx.compose.runtime.ComposerImpl composerImpl4;
                if ((changed & 3) != 2 || !(composerImpl4 = (androidx.compose.runtime.ComposerImpl) composer).getSkipping()) {
                    androidx.compose.material3.m_2.a.a(null, 0.0f, 0.0f, null, ThemeColors.getBackgroundColor(), composer, 196608, 15);
                } else {
                    composerImpl4.skipToGroupEnd();
                }
                return unit;
            default:
                composer = (androidx.compose.runtime.Composer) composerObject;
                changed = ((Number) changedObject).intValue();
                androidx.compose.runtime.ComposerImpl composerImpl5;
                if ((changed & 3) != 2 || !(composerImpl5 = (androidx.compose.runtime.ComposerImpl) composer).getSkipping()) {
                    androidx.compose.material3.m_2.a.a(null, 0.0f, 0.0f, null, ThemeColors.getBackgroundColor(), composer, 196608, 15);
                } else {
                    composerImpl5.skipToGroupEnd();
                }
                return unit;
        }
    }
}
