/*
 * Builds caption rows as styled text. Characters collect in buffer, and italic, underline,
 * foreground and background runs are tracked by start offsets, with -1 meaning no open run.
 * updateStyles and updateColors turn finished runs into spans on buffer. A newline copies the
 * buffer, closes still-open runs over the copy, appends the row to cues and clears the buffer.
 * reset() sets the defaults the constructor relies on.
 */
package text.captions;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import java.util.ArrayList;

public final class CaptionRowBuilder {

  /**
   * Both come from argb in the static block: WHITE is opaque white 0xFFFFFFFF, while TRANSPARENT
   * is opaque black 0xFF000000.
   */
  public static final int WHITE;
  public static final int TRANSPARENT;
  public static final int[] STYLE_ITALICS;
  public static final int[] STYLE_UNDERLINE;
  public static final int[] COLUMN_INDENTS;
  public static final boolean[] BASE_BACKGROUND_ANCHOR;
  public static final int[] BASE_BACKGROUNDS;
  public static final int[] BASE_ROWS;
  public static final int[] ROLL_INDENTS;
  public static final int[] BASE_FOREGROUNDS;

  public int captionMode;
  public int mode;
  public int baseRow;
  public int baseColumn;
  public int indentOffset;
  public boolean isRolling;
  public boolean isFlashing;
  public boolean isPositioned;
  public int row;
  public int column;
  /**
   * Row limit that works with the fixed cap of 15 when cues are trimmed.
   */
  public int maxCues;
  public final ArrayList cues = new ArrayList<>();
  public final SpannableStringBuilder buffer = new SpannableStringBuilder();
  /**
   * Offsets into buffer where open runs begin; -1 means the run is closed.
   */
  public int italicStart;
  public int underlineStart;
  public int foregroundStart;
  public int backgroundStart;
  public int defaultBackground;
  public int foregroundColor;
  public int backgroundColor;
  /**
   * Equals cues.size() as of the last newline.
   */
  public int cueCount;

  public CaptionRowBuilder() {
    reset();
  }

  /**
   * Each argument is first passed to e_2.o with 4. Levels above 1 map to 255 and the rest to 0;
   * opacity 0 or 1 gives alpha 255, 2 gives 127, 3 gives 0 and any other value 255, so argb(2, 2,
   * 2, 0) is 0xFFFFFFFF.
   */
  public static int argb(int redLevel, int greenLevel, int blueLevel, int opacity) {
    android.support.v4.media.session.e_2.o(redLevel, 4);
    android.support.v4.media.session.e_2.o(greenLevel, 4);
    android.support.v4.media.session.e_2.o(blueLevel, 4);
    android.support.v4.media.session.e_2.o(opacity, 4);
    int alpha;
    if (opacity == 0 || opacity == 1) {
      alpha = 255;
    } else if (opacity == 2) {
      alpha = 127;
    } else if (opacity == 3) {
      alpha = 0;
    } else {
      alpha = 255;
    }
    int red = redLevel > 1 ? 255 : 0;
    int green = greenLevel > 1 ? 255 : 0;
    int blue = blueLevel > 1 ? 255 : 0;
    return Color.argb(alpha, red, green, blue);
  }

  static {
    WHITE = argb(2, 2, 2, 0);
    // Opacity 0 maps to alpha 255, so this is opaque black.
    TRANSPARENT = argb(0, 0, 0, 0);
    // Opacity 3 gives alpha 0, so this value is 0x00000000.
    int black = argb(0, 0, 0, 3);
    STYLE_ITALICS = new int[]{0, 0, 0, 0, 0, 2, 0};
    STYLE_UNDERLINE = new int[]{0, 0, 0, 0, 0, 0, 2};
    COLUMN_INDENTS = new int[]{3, 3, 3, 3, 3, 3, 1};
    BASE_BACKGROUND_ANCHOR = new boolean[]{false, false, false, true, true, true, false};
    BASE_BACKGROUNDS = new int[]{TRANSPARENT, black, TRANSPARENT, TRANSPARENT, black, TRANSPARENT, TRANSPARENT};
    BASE_ROWS = new int[]{0, 1, 2, 3, 4, 3, 4};
    ROLL_INDENTS = new int[]{0, 0, 0, 0, 0, 3, 3};
    BASE_FOREGROUNDS = new int[]{TRANSPARENT, TRANSPARENT, TRANSPARENT, TRANSPARENT, TRANSPARENT, black, black};
  }

  // A newline closes the current row and keeps open styles running from the start of the next one.
  public final void append(char ch) {
    SpannableStringBuilder buffer = this.buffer;
    if (ch == '\n') {
      SpannableString rowText = buildRow();
      ArrayList cues = this.cues;
      cues.add(rowText);
      buffer.clear();
      if (this.italicStart != -1) {
        this.italicStart = 0;
      }
      if (this.underlineStart != -1) {
        this.underlineStart = 0;
      }
      if (this.foregroundStart != -1) {
        this.foregroundStart = 0;
      }
      if (this.backgroundStart != -1) {
        this.backgroundStart = 0;
      }
      // Removes the oldest rows until fewer than min(maxCues, 15) remain, so at most 14 rows are
      // kept; with maxCues 1 each row is dropped as soon as it is added and cueCount becomes 0.
      while (cues.size() >= this.maxCues || cues.size() >= 15) {
        cues.remove(0);
      }
      this.cueCount = cues.size();
      return;
    }
    // Plain characters are appended unstyled; spans are attached later from the start offsets.
    buffer.append(ch);
  }

  /**
   * Works on a copy so that closing open runs here leaves buffer and its offsets untouched, while
   * spans already set on buffer come along with the copy. Flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE and
   * StyleSpan(2) is italic; an empty buffer yields an empty row with no spans.
   */
  public final SpannableString buildRow() {
    SpannableStringBuilder builder = new SpannableStringBuilder(this.buffer);
    int length = builder.length();
    if (length > 0) {
      if (this.italicStart != -1) {
        builder.setSpan(new StyleSpan(2), this.italicStart, length, 33);
      }
      if (this.underlineStart != -1) {
        builder.setSpan(new UnderlineSpan(), this.underlineStart, length, 33);
      }
      if (this.foregroundStart != -1) {
        builder.setSpan(new ForegroundColorSpan(this.foregroundColor), this.foregroundStart, length, 33);
      }
      if (this.backgroundStart != -1) {
        builder.setSpan(new BackgroundColorSpan(this.backgroundColor), this.backgroundStart, length, 33);
      }
    }
    return new SpannableString(builder);
  }

  /**
   * defaultBackground is set before backgroundColor reads it, so backgroundColor also becomes
   * TRANSPARENT.
   */
  public final void reset() {
    this.cues.clear();
    this.buffer.clear();
    this.italicStart = -1;
    this.underlineStart = -1;
    this.foregroundStart = -1;
    this.backgroundStart = -1;
    this.cueCount = 0;
    this.isRolling = false;
    this.isFlashing = false;
    this.captionMode = 4;
    this.isPositioned = false;
    this.mode = 0;
    this.baseRow = 0;
    this.baseColumn = 0;
    this.maxCues = 15;
    this.indentOffset = 0;
    this.row = 0;
    this.column = 0;
    this.defaultBackground = TRANSPARENT;
    this.foregroundColor = WHITE;
    this.backgroundColor = this.defaultBackground;
  }

  /**
   * For each flag, an open run that is switched off becomes a span from its start to the current
   * length and closes, and a closed run switched on opens at the current length. For example,
   * italicStart 3, length 8 and italics false give an italic span over 3..8.
   */
  public final void updateStyles(boolean italics, boolean underline) {
    int start;
    int end;
    if (this.italicStart != -1) {
      SpannableStringBuilder spannableStringBuilder = this.buffer;
      if (!italics) {
        start = this.italicStart;
        end = spannableStringBuilder.length();
        StyleSpan span = new StyleSpan(2);
        spannableStringBuilder.setSpan(span, start, end, 33);
        this.italicStart = -1;
      }
    } else if (italics) {
      this.italicStart = this.buffer.length();
    }

    if (this.underlineStart != -1) {
      SpannableStringBuilder spannableStringBuilder3 = this.buffer;
      if (!underline) {
        start = this.underlineStart;
        end = spannableStringBuilder3.length();
        UnderlineSpan span = new UnderlineSpan();
        spannableStringBuilder3.setSpan(span, start, end, 33);
        this.underlineStart = -1;
      }
    } else if (underline) {
      this.underlineStart = this.buffer.length();
    }
  }

  /**
   * A changed color closes the open run into a span with the old color; then any foreground other
   * than WHITE, or background other than TRANSPARENT, starts a run at the current length. Passing
   * WHITE or TRANSPARENT leaves that start and color unchanged. Example: a red run from 2, length
   * 6, then green gives red over 2..6 and a green run from 6.
   */
  public final void updateColors(int foreground, int background) {
    if (this.foregroundStart != -1 &&
        this.foregroundColor != foreground) {
      SpannableStringBuilder spannableStringBuilder = this.buffer;
      int start = this.foregroundStart;
      int end = spannableStringBuilder.length();
      ForegroundColorSpan span = new ForegroundColorSpan(this.foregroundColor);
      spannableStringBuilder.setSpan(span, start, end, 33);
    }
    if (foreground != WHITE) {
      this.foregroundStart = this.buffer.length();
      this.foregroundColor = foreground;
    }
    if (this.backgroundStart != -1 &&
        this.backgroundColor != background) {
      SpannableStringBuilder spannableStringBuilder2 = this.buffer;
      int start2 = this.backgroundStart;
      int end2 = spannableStringBuilder2.length();
      BackgroundColorSpan span2 = new BackgroundColorSpan(this.backgroundColor);
      spannableStringBuilder2.setSpan(span2, start2, end2, 33);
    }
    if (background != TRANSPARENT) {
      this.backgroundStart = this.buffer.length();
      this.backgroundColor = background;
    }
  }
}
