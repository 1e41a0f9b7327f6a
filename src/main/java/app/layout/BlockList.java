/*
 * A revision number paired with a list of rules, compared by value. EMPTY is revision 0 with
 * kotlin.collections.v_2.c as its rules.
 */
package app.layout;

import java.util.List;

public final class BlockList {
    public static final BlockList EMPTY = new BlockList(0L, kotlin.collections.CollectionsKt.emptyList());
    public final long revision;
    public final List<Rule> rules;

    public BlockList(long revision, List<Rule> rules) {
        this.revision = revision;
        this.rules = rules;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof BlockList)) {
            return false;
        }
        BlockList that = (BlockList) other;
        return this.revision == that.revision && this.rules.equals(that.rules);
    }

    /**
     * Matches equals: revision 1 with rules hashing to h gives 31 + h, since Long.hashCode(1) is
     * 1. Null rules throw here and in equals.
     */
    public final int hashCode() {
        return (Long.hashCode(this.revision) * 31) + this.rules.hashCode();
    }

    public final String toString() {
        return "BlockList(revision=" + this.revision + ", rules=" + this.rules + ")";
    }
}
