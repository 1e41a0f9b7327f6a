/*
 * Wraps an Android Bitmap as one kind of ImageContent.
 */
package app.layout

import android.graphics.Bitmap

internal class BitmapContent(val bitmap: Bitmap) : ImageContent()
