/*
 * Sets state to the cached bitmap for the file, or otherwise decodes the file on the IO
 * dispatcher, storing null if decoding fails.
 */
package app.dodo.dalnetro.home.layout

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

suspend fun loadCachedBitmap(state: MutableState<Bitmap?>, file: File, metrics: android.util.DisplayMetrics) {
    val cached = BitmapCache.cache.get(file.path)
    state.value = cached ?: withContext(Dispatchers.IO) { decodeBitmapTask(file, metrics) }
}
