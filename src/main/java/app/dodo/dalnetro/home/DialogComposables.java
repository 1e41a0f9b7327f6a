/*
 * Wraps ToggleTask kind 2 in one e_2 holder with a fixed key at class load.
 */
package app.dodo.dalnetro.home;

public abstract class DialogComposables {
    public static final androidx.compose.runtime.internal.e_2 buttonComposable;

    static {
        ToggleTask iconContent = ToggleTask.iconContent;
        buttonComposable = new androidx.compose.runtime.internal.e_2(iconContent, false, 1244072257);
    }
}
