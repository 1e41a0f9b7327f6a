/*
 * Wraps caption text, alignment and placement into a b_2, filling the other arguments with fixed
 * values, and keeps the text-size type beside it.
 */
package text.captions;

import android.text.Layout;
import android.text.SpannableStringBuilder;

import A1.d_2;
import r0.b_2;

public final class CaptionCue {

    public final b_2 cue;

    public final int lineType;

    public static final d_2 defaultBuilder;

    public CaptionCue(SpannableStringBuilder text, Layout.Alignment alignment, float line, int lineAnchor, float position, int positionAnchor, boolean hasBackground,

            int backgroundColor, int textSizeType) {
        // The background color is used only when hasBackground is true, otherwise 0xFF000000
        // (opaque black); -3.4028235E+38F is -Float.MAX_VALUE and 0x80000000 is Integer.MIN_VALUE.
        cue = new b_2(text, alignment, null, null,
                line, 0, lineAnchor,
                position, positionAnchor, 0x80000000,
                -3.4028235E+38F, -3.4028235E+38F, -3.4028235E+38F,
                hasBackground, hasBackground ? backgroundColor : 0xFF000000,
                0x80000000, 0.0F, 0);
        this.lineType = textSizeType;
    }

    static {
        defaultBuilder = new d_2(15);
    }
}
