/*
 * Holds a home-layout palette of seven packed long colors plus a glass flag, with value equality.
 * copy derives a new palette that always takes the given card color and takes background and glass
 * according to a bit mask, while border, text, sub, chip and row always come from the source
 * palette. equals, hashCode and toString walk the same fields in declared order, with glass
 * handled last.
 */
package app.dodo.dalnetro.home.layout;

public final class LayoutPalette {
    /**
     * Colors are raw longs, so equals and toString pass them through
     * androidx.compose.ui.graphics.t rather than using plain long operations.
     */
    public final long background;
    public final long card;
    public final long border;
    public final long text;
    public final long sub;
    public final long chip;
    public final long row;
    public final boolean glass;

    public LayoutPalette(long background, long card, long border, long text, long sub, long chip, long row,
            boolean glass) {
        this.background = background;
        this.card = card;
        this.border = border;
        this.text = text;
        this.sub = sub;
        this.chip = chip;
        this.row = row;
        this.glass = glass;
    }

    /** Copies the palette with the given card color; mask bit 1 keeps the old background, bit 0x80 the old glass flag. */
    public static LayoutPalette copy(LayoutPalette palette, long background, long card, int mask) {
        // With mask 0x81 both background and glass come from palette; with mask 0 the background
        // argument is used and glass is false.
        long newBackground = (mask & 1) != 0 ? palette.background : background;
        long border = palette.border;
        long text = palette.text;
        long sub = palette.sub;
        long chip = palette.chip;
        long row = palette.row;
        // Without bit 0x80 glass becomes false, because the method has no glass parameter to take
        // a new value from.
        boolean glass = (mask & 0x80) != 0 ? palette.glass : false;
        return new LayoutPalette(newBackground, card, border, text, sub, chip, row, glass);
    }

    @Override
    public final int hashCode() {
        int colorHash = androidx.compose.ui.graphics.t.h;
        // Starts from Long.hashCode(background) * 31 and feeds card, border, text, sub, chip and
        // row into helpers.Outlines.hashStep with 31 each, innermost first, so field order fixes
        // the result.
        int result = helpers.Outlines.hashStep(helpers.Outlines.hashStep(helpers.Outlines.hashStep(
                helpers.Outlines.hashStep(helpers.Outlines.hashStep(helpers.Outlines.hashStep(
                        Long.hashCode(background) * 31, 31, card), 31, border), 31, text), 31, sub), 31, chip), 31,
                row);
        // glass is added after the color chain without being multiplied.
        return Boolean.hashCode(glass) + result;
    }

    @Override
    public final String toString() {
        String backgroundText = androidx.compose.ui.graphics.t.i(background);
        String cardText = androidx.compose.ui.graphics.t.i(card);
        String borderText = androidx.compose.ui.graphics.t.i(border);
        String textText = androidx.compose.ui.graphics.t.i(text);
        String subText = androidx.compose.ui.graphics.t.i(sub);
        String chipText = androidx.compose.ui.graphics.t.i(chip);
        String rowText = androidx.compose.ui.graphics.t.i(row);
        // Output has the form LayoutPalette(background=…, card=…, …, row=…, glass=true), each
        // color text taken from t.i.
        StringBuilder builder = helpers.Outlines.builderOf("LayoutPalette(background=", backgroundText, ", card=",
                cardText, ", border=");
        helpers.Outlines.appendAll(builder, borderText, ", text=", textText, ", sub=");
        helpers.Outlines.appendAll(builder, subText, ", chip=", chipText, ", row=");
        return builder.append(rowText).append(", glass=").append(glass).append(")").toString();
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LayoutPalette)) {
            return false;
        }
        LayoutPalette other = (LayoutPalette) o;
        // Each color pair goes to androidx.compose.ui.graphics.t.c in declared order, and the
        // first false result returns false without checking the rest.
        if (!androidx.compose.ui.graphics.t.c(background, other.background)) {
            return false;
        }
        if (!androidx.compose.ui.graphics.t.c(card, other.card)) {
            return false;
        }
        if (!androidx.compose.ui.graphics.t.c(border, other.border)) {
            return false;
        }
        if (!androidx.compose.ui.graphics.t.c(text, other.text)) {
            return false;
        }
        if (!androidx.compose.ui.graphics.t.c(sub, other.sub)) {
            return false;
        }
        if (!androidx.compose.ui.graphics.t.c(chip, other.chip)) {
            return false;
        }
        if (!androidx.compose.ui.graphics.t.c(row, other.row)) {
            return false;
        }
        // glass is compared directly, and only after all seven colors pass.
        return glass == other.glass;
    }
}
