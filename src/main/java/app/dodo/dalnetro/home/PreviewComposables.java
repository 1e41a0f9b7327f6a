/*
 * Wraps ToggleTask kind 4, which takes the default branch, in one e_2 holder with a fixed key at
 * class load.
 */
package app.dodo.dalnetro.home;

public abstract class PreviewComposables {
    public static final androidx.compose.runtime.internal.e_2 previewComposable;

    static {
        ToggleTask previewContent = ToggleTask.previewContent;
        previewComposable = new androidx.compose.runtime.internal.e_2(previewContent, false, -742760056);
    }
}
