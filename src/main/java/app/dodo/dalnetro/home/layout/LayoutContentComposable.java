/*
 * Captures sixteen values at construction and forwards them each time f runs. They go unchanged,
 * in declaration order, to HomeLayoutKt.LayoutContent, followed by obj cast to
 * androidx.compose.runtime.m_2 and by androidx.compose.runtime.b_2.z applied to keyboardController
 * with its lowest bit set. The second argument of f is never read, and every call returns
 * R2.p_2.a, so each call repeats the same forwarding with nothing of its own changing.
 */
package app.dodo.dalnetro.home.layout;

import app.layout.CacheStore;

public final class LayoutContentComposable implements c3.e_2 {
    public final LayoutStateHolder state;
    public final CacheStore uiState;
    public final String padding;
    public final String colors;
    public final boolean radius;
    public final boolean isLoading;
    public final boolean imeVisible;
    public final boolean isKeyboardOpen;
    public final c3.a_2 position;
    public final c3.a_2 errorText;
    public final c3.c_2 progress;
    public final c3.c_2 spacer;
    public final c3.c_2 onComposed;
    public final androidx.compose.runtime.internal.e_2 isVisible;
    public final androidx.compose.runtime.internal.e_2 focusManager;
    /**
     * Reaches LayoutContent only through the bitwise OR in f, never as a plain argument.
     */
    public final int keyboardController;

    /**
     * Each field is assigned from the parameter in the same position, so the parameter order here
     * must match the order f hands the values on.
     */
    public LayoutContentComposable(LayoutStateHolder state2, CacheStore uiState2, String padding2, String colors2, boolean radius2, boolean isLoading2, boolean imeVisible2, boolean isKeyboardOpen2, c3.a_2 position2, c3.a_2 errorText2, c3.c_2 progress2, c3.c_2 spacer2, c3.c_2 onComposed2, androidx.compose.runtime.internal.e_2 isVisible2, androidx.compose.runtime.internal.e_2 focusManager2, int keyboardController2) {
        this.state = state2;
        this.uiState = uiState2;
        this.padding = padding2;
        this.colors = colors2;
        this.radius = radius2;
        this.isLoading = isLoading2;
        this.imeVisible = imeVisible2;
        this.isKeyboardOpen = isKeyboardOpen2;
        this.position = position2;
        this.errorText = errorText2;
        this.progress = progress2;
        this.spacer = spacer2;
        this.onComposed = onComposed2;
        this.isVisible = isVisible2;
        this.focusManager = focusManager2;
        this.keyboardController = keyboardController2;
    }

    @Override
    public final Object f(Object obj, Object obj2) {
        androidx.compose.runtime.m_2 composer = (androidx.compose.runtime.m_2) obj;
        // The OR forces bit 0 on and leaves the other bits alone: 6 becomes 7, while 7 stays 7.
        HomeLayoutKt.LayoutContent(this.state, this.uiState, this.padding, this.colors, this.radius, this.isLoading, this.imeVisible, this.isKeyboardOpen, this.position, this.errorText, this.progress, this.spacer, this.onComposed, this.isVisible, this.focusManager, composer, androidx.compose.runtime.b_2.z(this.keyboardController | 1));
        return R2.p_2.a;
    }
}
