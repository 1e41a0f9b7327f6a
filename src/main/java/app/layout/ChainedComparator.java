/*
 * Adapts several function-like objects to Comparator: kind decides how delegate is cast and
 * called, and the Number returned is narrowed to an int. The caller must pass a delegate whose
 * type matches the kind, or the cast fails at the first comparison.
 */
package app.layout;

import actions.SwitchFunction;
import androidx.compose.foundation.text.selection.P0_2;
import app.geo.install.ComposeUtils;
import app.json.BinaryOperation;
import callbacks.Combiner;
import callbacks.Selector;
import java.util.Comparator;

public final class ChainedComparator implements Comparator {
    public final Object delegate;
    public final int kind;

    public ChainedComparator(int i, Object obj) {
        kind = i;
        delegate = obj;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        switch (kind) {
            case 0:
                // Kinds 0 and 2 both call delegate as a BinaryOperation; a result that is not a
                // Number fails the cast.
                return ((Number) ((BinaryOperation) delegate).invoke(obj, obj2)).intValue();
            case 1:
                Selector[] selectors = (Selector[]) delegate;
                int i = 0;
                for (Selector selector : selectors) {
                    // Compares by each selector's key in turn and stops at the first non-zero
                    // result; e.g. selectors (name, age) on (Ann, 30) and (Ann, 25) give 0 for
                    // name, so the age comparison decides. With no selectors the result is 0.
                    i = ComposeUtils.compareNullable((Comparable) selector.invoke(obj), (Comparable) selector.invoke(obj2));
                    if (i != 0) {
                        break;
                    }
                }
                return i;
            case 2:
                return ((Number) ((BinaryOperation) delegate).invoke(obj, obj2)).intValue();
            case 3:
                return ((Number) ((P0_2) delegate).f(obj, obj2)).intValue();
            case 4:
                return ((Number) ((Combiner) delegate).invoke(obj, obj2)).intValue();
            default:
                // Any kind outside 0 to 4 calls delegate as a SwitchFunction.
                return ((Number) ((SwitchFunction) delegate).invoke(obj, obj2)).intValue();
        }
    }
}
