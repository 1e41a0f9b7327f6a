/*
 * Base of the image kinds; BitmapContent wraps an Android Bitmap.
 */
package app.layout

internal abstract class ImageContent
