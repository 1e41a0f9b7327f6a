/*
 * Pairs an app's package name and display name with an optional icon.
 */
package app.dodo.dalnetro.settings

import androidx.compose.ui.graphics.ImageBitmap

data class InstalledApp(
    val packageName: String,
    val name: String,
    val icon: ImageBitmap?
)
