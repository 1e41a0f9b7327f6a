/*
 * What LogoCache.loadLogo hands its callbacks on the main looper: a bitmap to show, a download
 * under way, or nothing to show (unsupported, failed or already up to date).
 */
package app.layout

import android.graphics.Bitmap

sealed class LogoResult {
    data class Ready(val bitmap: Bitmap) : LogoResult()

    object Loading : LogoResult()

    object Disabled : LogoResult()
}
