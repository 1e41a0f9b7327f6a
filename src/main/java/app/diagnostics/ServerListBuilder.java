/*
 * Splits text into lines, keeps those EntryFilter accepts against nowSeconds, and maps them
 * through MultiFunction(7). It then collects and sorts them with ScoreComparator. The result goes
 * to n_2 calls together with n, clamped to 1..260, and a newline separator.
 */
package app.diagnostics;

import app.log.LogRedactor;

import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.util.List;

public abstract class ServerListBuilder {

    /**
     * Group 1 captures a leading number of 9 to 12 digits with 1 to 6 optional decimals; it may
     * follow leading spaces and must be followed by whitespace. Example: "  123456789.25 x" gives
     * 123456789.25, and "12345 x" does not match.
     */
    public static final Regex SERVER_LINE_PATTERN = new Regex("^\\s*(\\d{9,12}(?:\\.\\d{1,6})?)\\s");

    public static String buildServerList(int n, long nowSeconds, String text) {
        Sequence lines = StringsKt.lineSequence(text);
        EntryFilter entryFilter = new EntryFilter(nowSeconds, 0);
        // LogRedactor kind 4 is the same redaction as app.directory.MultiFunction kind 7, which is not built.
        Sequence mapped = SequencesKt.map(SequencesKt.filter(lines, (kotlin.jvm.functions.Function1) entryFilter), new LogRedactor(4));
        List sorted = CollectionsKt.sortedWith(CollectionsKt.distinct(SequencesKt.toList(mapped)), new ScoreComparator());
        // Example: n = 0 becomes 1 and n = 1000 becomes 260.
        int coerced = RangesKt.coerceIn(n, 1, 260);
        return CollectionsKt.joinToString(CollectionsKt.take(sorted, coerced), "\n", "", "", -1, "...", null);
    }
}
