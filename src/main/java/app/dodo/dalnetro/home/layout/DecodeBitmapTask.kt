/*
 * Decodes an image file scaled down toward the screen size. It returns the cached bitmap for the
 * path when one exists and caches each new result, and any decode failure yields null.
 */
package app.dodo.dalnetro.home.layout

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

fun decodeBitmapTask(file: File, metrics: android.util.DisplayMetrics): Bitmap? {
    val sw = metrics.widthPixels; val sh = metrics.heightPixels
    val cache = BitmapCache.cache
    cache.get(file.path)?.let { return it }
    val result = try {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, opts)
        val opts2 = BitmapFactory.Options().apply {
            val ow = opts.outWidth; val oh = opts.outHeight
            var ss = 1
            // The sample size doubles while both halved dimensions still cover the screen. For
            // example, 4000x3000 on a 1080x720 screen gives 2, because dividing by 4 leaves a
            // width of 1000, which is below 1080.
            if (ow > 0 && oh > 0 && sw > 0 && sh > 0) { var v = ss; while (ow / (v * 2) >= sw && oh / (v * 2) >= sh) v *= 2; ss = v }
            inSampleSize = ss; inPreferredConfig = Bitmap.Config.RGB_565
        }
        BitmapFactory.decodeFile(file.path, opts2)
    } catch (_: Throwable) { null }
    result?.let { cache.put(file.path, it) }
    return result
}
