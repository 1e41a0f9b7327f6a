package sorting;

import app.logcat.LogTailer;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;
import kotlin.text.MatchResult;
import kotlin.text.StringsKt;

/**
 * Written from its caller (LogTailer.lastLines, kind 3): orders logcat lines of several pids by the
 * epoch time they start with ("-v epoch"), so the merged dumps read in time order. Lines with the
 * same time keep their order (the sort is stable).
 */
public final class LineComparator implements Comparator<Object> {
    public final int kind;

    public LineComparator(int kind) {
        this.kind = kind;
    }

    private static Double epochOf(Object line) {
        MatchResult match = LogTailer.EPOCH_PREFIX_PATTERN.find((String) line, 0);
        return match == null ? null : StringsKt.toDoubleOrNull(match.getGroupValues().get(1));
    }

    @Override
    public int compare(Object a, Object b) {
        return ComparisonsKt.compareValues(epochOf(a), epochOf(b));
    }
}
