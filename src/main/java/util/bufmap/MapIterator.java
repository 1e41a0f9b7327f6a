/*
 * Walks the slots of a Base64Matcher map by index, skipping slots whose presence value is
 * negative, and can remove the slot it last handed out. nextIndex is the cursor, lastIndex the
 * slot last returned, and expectedModCount a snapshot of the map's modification count.
 * checkForComodification compares that snapshot with the map before a removal, and remove
 * refreshes it afterwards so the iterator's own change is not reported as outside interference.
 * The no-argument constructor also creates the shared ProxyLinkCodec when none exists yet.
 */
package util.bufmap;

import codec.ProxyLinkCodec;
import java.nio.ByteBuffer;
import java.util.ConcurrentModificationException;

public abstract class MapIterator {

    public MapIterator() {
        // Only the first iterator built this way creates the shared codec; later ones reuse the
        // instance already stored.
        if (ProxyLinkCodec.sharedInstance == null) {
            ProxyLinkCodec.sharedInstance = new ProxyLinkCodec(28);
        }
    }

    /**
     * Index of the slot that will be returned by {@code next()}.
     */
    public int nextIndex;

    /**
     * Index of the slot that was returned by the last call to
     * {@code next()} or {@code -1} if there is none.
     */
    public int lastIndex;

    /**
     * We expect this many modifications.
     */
    public int expectedModCount;

    /**
     * Map to be iterated over.
     */
    public Object map;

    /**
     * Returns the short at the given offset past {@code lastIndex}, or 0 when
     * the offset is not below {@code expectedModCount}.
     */
    public int readShort(int index) {
        if (index < expectedModCount) {
            return ((ByteBuffer) map).getShort(lastIndex + index);
        } else {
            return 0;
        }
    }

    /**
     * Checks whether the map has been modified externally.
     *
     * @throws ConcurrentModificationException if the map has been modified
     *                                         externally
     */
    public void checkForComodification() {
        if (Base64Matcher.getModCount((Base64Matcher) map) != expectedModCount) {
            throw new ConcurrentModificationException();
        }
    }

    /**
     * Advances past slots whose presence value is negative.
     */
    public void skipEmptySlots() {
        Base64Matcher map = (Base64Matcher) this.map;
        // Stops at the first slot whose presence value is zero or more, or at the map length; e.g.
        // with presence values {-1, -1, 5} and nextIndex 0 it ends at 2.
        while (nextIndex < Base64Matcher.getLength(map) && Base64Matcher.getPresenceArray(map)[nextIndex] < 0) {
            nextIndex ++;
        }
    }

    public boolean hasNext() {
        // Only compares the cursor with the map length and skips nothing itself, so it relies on
        // skipEmptySlots having moved nextIndex past negative slots.
        return nextIndex < Base64Matcher.getLength((Base64Matcher) map);
    }

    public void remove() {
        Base64Matcher map = (Base64Matcher) this.map;
        checkForComodification();

        // lastIndex is -1 both before any slot is returned and right after a removal, so a second
        // remove without a new next() fails here.
        if (lastIndex == -1) {
            throw new IllegalStateException("Call next() before removing element from the iterator.");
        }

        map.checkMutable();
        map.removeAt(lastIndex);
        lastIndex = -1;
        // Takes the count as changed by removeAt, so the next comodification check does not throw
        // for this iterator's own removal.
        expectedModCount = Base64Matcher.getModCount(map);
    }

    /**
     * Leaves every field at its default and does not create the shared codec.
     */
    public MapIterator(int i) {
    }
}
