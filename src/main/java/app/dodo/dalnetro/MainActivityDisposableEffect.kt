/*
 * When the app theme is dark, sets the window's status bar icons (WindowInsetsControllerCompat on
 * the window and its decor view) to the home style: dark icons on a light style
 * (isAppearanceLightStatusBars = !state.isDark), light icons on a dark one. Its dispose does nothing.
 */
package app.dodo.dalnetro

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.core.view.WindowInsetsControllerCompat
import app.dodo.dalnetro.home.layout.HomeThemeStyle

internal class ThemeEffect(
    private val activity: MainActivity,
    private val darkTheme: Boolean,
    private val state: HomeThemeStyle,
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        val controller =
            WindowInsetsControllerCompat(
                activity.window,
                activity.window.decorView,
            )
        if (darkTheme) controller.isAppearanceLightStatusBars = !state.isDark
        return scope.onDispose {}
    }
}
