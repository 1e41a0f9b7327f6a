/*
 * Section of type "actions" that wraps a list of items and compares, hashes and prints by that
 * list alone.
 */
package app.layout;

import java.util.List;

public final class ActionsEvent extends Section {
    public final List items;

    public ActionsEvent(List items) {
        super("actions");
        this.items = items;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ActionsEvent that)) return false;
        // Delegates to the list's equals, so events holding equal items in the same order are
        // equal.
        return items.equals(that.items);
    }

    @Override
    public final int hashCode() {
        return items.hashCode();
    }

    @Override
    public final String toString() {
        return "Actions(items=" + items + ")";
    }
}
