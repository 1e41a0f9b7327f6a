/*
 * Forwards a stored title and a runtime.internal e_2 content object to AppUiHelpers.ParagraphList
 * whenever f() runs, using the composer passed in and ignoring the second argument.
 */
package app.dodo.dalnetro.settings;

public final class SectionHeaderContent implements c3.e_2 {
    public final int mode;
    public final String title;
    public final androidx.compose.runtime.internal.e_2 content;

    public SectionHeaderContent(String title, androidx.compose.runtime.internal.e_2 content, int unused, int mode) {
        this.mode = mode;
        this.title = title;
        this.content = content;
    }

    @Override
    public final Object f(Object composerObj, Object changedObj) {
        switch (mode) {
            case 0: {
                androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer)composerObj;
                // 48 | 1 is 49, so b_2.z always receives 49 here, unlike the other classes, which
                // start from 1 or from a stored field.
                int changed = androidx.compose.runtime.b_2.z(48 | 1);
                app.dodo.dalnetro.geo.AppUiHelpers.ParagraphList(title, content, composer, changed);
                return R2.p_2.a;
            }
            default: {
                androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer)composerObj;
                int changed = androidx.compose.runtime.b_2.z(48 | 1);
                app.dodo.dalnetro.geo.AppUiHelpers.ParagraphList(title, content, composer, changed);
                return R2.p_2.a;
            }
        }
    }
}
