package app.secure;

import kotlin.collections.CollectionsKt;

import java.util.function.IntPredicate;

// Matches control, line/paragraph separator and format characters, except the zero-width joiner
public final class InvisibleCharFilter implements IntPredicate {
    @Override
    public final boolean test(int codePoint) {
        return CollectionsKt.listOf(new Integer[]{15, 13, 14}).contains(Character.getType(codePoint)) ||
               (Character.getType(codePoint) == 16 && codePoint != 8205);
    }
}
