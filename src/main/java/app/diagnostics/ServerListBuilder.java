/*
 * Splits text into lines, keeps those EntryFilter accepts against nowSeconds, and maps them
 * through MultiFunction(7). It then collects and sorts them with ScoreComparator. The result goes
 * to n_2 calls together with n, clamped to 1..260, and a newline separator.
 */
package app.diagnostics;

import app.directory.MultiFunction;
import app.dodo.dalnetro.geo.AppUiHelpers;

import regex.RegexPattern;

import sequences.FilterSequence;
import sequences.MapSequence;
import sequences.SequenceSource;
import sequences.SequenceUtils;

import java.util.List;

public abstract class ServerListBuilder {

    /**
     * Group 1 captures a leading number of 9 to 12 digits with 1 to 6 optional decimals; it may
     * follow leading spaces and must be followed by whitespace. Example: "  123456789.25 x" gives
     * 123456789.25, and "12345 x" does not match.
     */
    public static final RegexPattern SERVER_LINE_PATTERN = new RegexPattern("^\\s*(\\d{9,12}(?:\\.\\d{1,6})?)\\s");

    public static String buildServerList(int n, long nowSeconds, String text) {
        SequenceSource lines = new SequenceSource(1, text);
        EntryFilter entryFilter = new EntryFilter(nowSeconds, 0);
        MapSequence mapped = new MapSequence(new FilterSequence(lines, true, entryFilter), new MultiFunction(7));
        List sorted = kotlin.collections.n_2.v0(kotlin.collections.n_2.c0(SequenceUtils.collect(mapped)), new ScoreComparator());
        // Example: n = 0 becomes 1 and n = 1000 becomes 260.
        int coerced = AppUiHelpers.coerceIntIn(n, 1, 260);
        return kotlin.collections.n_2.m0(kotlin.collections.n_2.x0(coerced, sorted), "\n", null, null, null, 62);
    }
}
