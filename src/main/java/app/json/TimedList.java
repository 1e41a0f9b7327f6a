/*
 * Pairs a list of entries with a millisecond timestamp, which TimeComparator uses for ordering.
 */
package app.json;

import java.util.List;

public final class TimedList {
    public final List entries;
    public final long timeMillis;

    public TimedList(long timeMillis, List entries) {
        this.entries = entries;
        this.timeMillis = timeMillis;
    }
}
