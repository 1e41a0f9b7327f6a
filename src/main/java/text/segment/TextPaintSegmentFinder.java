/*
 * Finds the previous and next text-run cursor positions in a fixed character sequence measured
 * with the given TextPaint, delegating to PlatformCompat and always passing the full text length
 * along with the requested offset.
 */
package text.segment;

import android.text.TextPaint;
import app.dalnetro.compat.PlatformCompat;
import app.log.NetworkHelper;

public final class TextPaintSegmentFinder extends NetworkHelper {
    public final CharSequence text;
    public final TextPaint paint;

    public TextPaintSegmentFinder(CharSequence charSequence, TextPaint textPaint) {
        text = charSequence;
        paint = textPaint;
    }

    @Override
    public final int findPrev(int i) {
        return PlatformCompat.prevTextRunCursor(paint, text, text.length(), i);
    }

    @Override
    public final int findNext(int i) {
        return PlatformCompat.nextTextRunCursor(paint, text, text.length(), i);
    }
}
