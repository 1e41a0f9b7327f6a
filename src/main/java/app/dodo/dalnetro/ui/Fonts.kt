/*
 * The app's text styles for the root MaterialTheme: the typography of AppTheme.kt, every slot in
 * the app font.
 */
package app.dodo.dalnetro.ui

import androidx.compose.material3.Typography

object Fonts {
    val typography: Typography get() = app.dodo.dalnetro.ui.typography
}
