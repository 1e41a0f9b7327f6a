/*
 * Wraps ToggleTask kind 3 in one e_2 holder with a fixed key, created at class load.
 */
package app.dodo.dalnetro.home;

public abstract class ContentComposables {
    public static final androidx.compose.runtime.internal.e_2 sheetComposable;

    static {
        ToggleTask sheetContent = ToggleTask.sheetContent;
        sheetComposable = new androidx.compose.runtime.internal.e_2(sheetContent, false, 1421624260);
    }
}
