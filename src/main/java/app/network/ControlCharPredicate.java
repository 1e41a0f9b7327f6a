/*
 * Predicate over code points that flags control characters in mode 0. In any other mode it also
 * flags line and paragraph separators and format characters.
 */
package app.network;

import java.util.function.IntPredicate;

public final class ControlCharPredicate implements IntPredicate {
    public final int type;

    public ControlCharPredicate(int i) {
        this.type = i;
    }

    @Override
    public final boolean test(int i) {
        switch (this.type) {
            case 0:
                // Type 15 is Character.CONTROL. The codes 13, 14 and 16 below are LINE_SEPARATOR,
                // PARAGRAPH_SEPARATOR and FORMAT, and 8205 is U+200D.
                if (Character.getType(i) == 15) {
                    return true;
                }
                return false;
            default:
                // Control, enclosing mark or non-spacing mark, or a format character other than the zero width joiner.
                return kotlin.collections.CollectionsKt.listOf(new Integer[]{15, 13, 14}).contains(Character.getType(i))
                        || Character.getType(i) == 16 && i != 8205;
        }
    }
}
