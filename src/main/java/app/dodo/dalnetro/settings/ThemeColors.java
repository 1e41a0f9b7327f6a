/*
 * Holds two fixed colors built by androidx.compose.ui.graphics.A_2.d from packed long values. It
 * also picks a tint from androidx.compose.ui.graphics.t according to whether
 * AccountClient.isDark() is true on the call.
 */
package app.dodo.dalnetro.settings;

import app.dodo.dalnetro.ui.AccountClient;

public abstract class ThemeColors {
    public static final long ACCENT_COLOR = androidx.compose.ui.graphics.A_2.d(4278442694L);
    public static final long BLACK_COLOR = androidx.compose.ui.graphics.A_2.d(4278190080L);
    public static final int DEFAULT_INDEX = 0;

    public static long getThemeTint() {
        if (AccountClient.isDark()) {
            return androidx.compose.ui.graphics.t.c;
        }
        return androidx.compose.ui.graphics.t.b;
    }
}
