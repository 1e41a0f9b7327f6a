/*
 * Orders Pair values by the timeMillis of the TimedList stored as each pair's second element.
 * Elements of any other shape fail with a ClassCastException.
 */
package app.json;

import kotlin.Pair;
import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;

public final class TimeComparator implements Comparator {
    @Override
    public final int compare(Object left, Object right) {
        Long leftTime = ((TimedList) ((Pair) left).getSecond()).timeMillis;
        Long rightTime = ((TimedList) ((Pair) right).getSecond()).timeMillis;
        return ComparisonsKt.compareValues(leftTime, rightTime);
    }
}
