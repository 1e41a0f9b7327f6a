/*
 * At class load, builds e_2 holders around the shared ToggleTask instances for kinds 0 and 1, each
 * with false and its own fixed integer key.
 */
package app.dodo.dalnetro.home;

public abstract class HomeComposables {
    public static final androidx.compose.runtime.internal.e_2 cancelComposable;
    public static final androidx.compose.runtime.internal.e_2 deleteComposable;

    static {
        ToggleTask cancelContent = ToggleTask.cancelContent;
        cancelComposable = new androidx.compose.runtime.internal.e_2(cancelContent, false, -815633196);
        deleteComposable = new androidx.compose.runtime.internal.e_2(ToggleTask.deleteTextContent, false, -1063624692);
    }
}
