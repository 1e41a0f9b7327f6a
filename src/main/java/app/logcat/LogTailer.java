/*
 * Turns a block of logcat text into a short report. Lines are streamed and kept only if a
 * SinceTimeFilter built from epochMillis accepts them; each is then rewritten by a LogRedactor,
 * duplicates are removed, the rest is ordered with ScoreComparator, and the last few are joined
 * with newlines. The class is abstract and holds only static members.
 */
package app.logcat;

import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.RandomAccess;

import app.log.LogRedactor;
import app.log.SinceTimeFilter;

import app.diagnostics.ScoreComparator;

public abstract class LogTailer {

    /**
     * Matches a leading number: optional whitespace, 9 to 12 digits, an optional fraction of 1 to
     * 6 digits, then one whitespace character. Group 1 holds the number, so for "  123456789.5
     * I/tag" it captures "123456789.5".
     */
    public static final Regex EPOCH_PREFIX_PATTERN;

    /**
     * Filters, transforms and sorts the lines of {@code text}, then joins the last {@code maxLines}
     * of them (clamped to 1..260) with newlines.
     */
    public static String lastLines(long epochMillis, String text, int maxLines) {
        Sequence source = StringsKt.lineSequence(text);
        SinceTimeFilter sinceFilter = new SinceTimeFilter(epochMillis, 1);
        Sequence recent = SequencesKt.filter(source, sinceFilter);
        LogRedactor redactor = new LogRedactor(4);
        // distinct keeps the first copy of each repeated line, in its original order, before the
        // sort.
        List lines = CollectionsKt.distinct(SequencesKt.toList(SequencesKt.map(recent, redactor)));
        List sorted = CollectionsKt.sortedWith(lines, new ScoreComparator());
        // The count is clamped to 1..260, so a request of 0 yields 1 line and 500 yields 260.
        int requested = RangesKt.coerceIn(maxLines, 1, 260);
        if (requested < 0)
            throw new IllegalArgumentException(
                    "Requested element count " + requested + " is less than zero.");
        List tail;
        if (requested == 0) {
            tail = CollectionsKt.emptyList();
        } else {
            int size = sorted.size();
            if (requested >= size) {
                tail = CollectionsKt.toList(sorted);
            } else if (requested == 1) {
                tail = CollectionsKt.listOf(CollectionsKt.last(sorted));
            } else {
                // copy the last `requested` elements
                ArrayList last = new ArrayList<>(requested);
                // With 10 sorted lines and a count of 3, both branches copy indices 7, 8 and 9;
                // the iterator branch avoids indexed gets on lists without fast random access.
                if (sorted instanceof RandomAccess) {
                    for (int i = size - requested; i < size; i++) {
                        last.add(sorted.get(i));
                    }
                } else {
                    Iterator iterator = sorted.listIterator(size - requested);
                    while (iterator.hasNext()) {
                        last.add(iterator.next());
                    }
                }
                tail = last;
            }
        }
        // A limit of -1 means no truncation, so the "..." marker is not added.
        return CollectionsKt.joinToString(tail, "\n", "", "", -1, "...", null);
    }
    static {
        EPOCH_PREFIX_PATTERN = new Regex("^\\s*(\\d{9,12}(?:\\.\\d{1,6})?)\\s");
    }

}
