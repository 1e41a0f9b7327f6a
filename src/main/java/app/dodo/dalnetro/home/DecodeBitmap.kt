/*
 * Reads the whole file into memory and decodes it; bytes that cannot be decoded give null, and
 * read errors throw.
 */
package app.dodo.dalnetro.home

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

internal fun decodeBitmap(file: File): Bitmap? {
    val bytes = file.readBytes()
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
}
