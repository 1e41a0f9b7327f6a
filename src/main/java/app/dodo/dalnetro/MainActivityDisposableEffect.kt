/*
 * When keepScreenOn is set, calls N with the inverse of state.isDark on an object built from the
 * window and its decor view, then returns a b_2 of kind 12 wrapping it.
 */
package app.dodo.dalnetro

import app.dodo.dalnetro.home.layout.HomeThemeStyle

internal class MainActivityDisposableEffect(
    private val activity: MainActivity,
    private val keepScreenOn: Boolean,
    private val state: HomeThemeStyle,
) : c3.c_2 {
    override fun h(p1: Any?): Any? {
        val controller =
            androidx.compose.ui.input.pointer.x_2(
                activity.window,
                activity.window.decorView,
            )
        if (keepScreenOn) controller.N(!state.isDark)
        return androidx.activity.compose.b_2(12, controller)
    }
}
