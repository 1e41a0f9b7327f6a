/*
 * Bitmap LRU cache that weighs each entry by its byte count, so size is a byte budget.
 */
package app.layout

import android.graphics.Bitmap
import android.util.LruCache

class BitmapCache(size: Int, val variant: Int) : LruCache<String, Bitmap>(size) {
    override fun sizeOf(key: String, value: Bitmap): Int {
        return when (variant) {
            0 -> value.byteCount
            else -> value.byteCount
        }
    }
}
