/*
 * Orders server-list lines by the number that ServerListBuilder.SERVER_LINE_PATTERN captures in
 * group 1. A line that does not match, or whose group does not parse as a double, scores 0.0 and
 * sorts together with real zero scores.
 */
package app.diagnostics;

import kotlin.comparisons.ComparisonsKt;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.util.Comparator;

public final class ScoreComparator implements Comparator {

    @Override
    public final int compare(Object obj, Object obj2) {
        String firstLine = (String) obj;
        Regex SERVER_LINE_PATTERN = ServerListBuilder.SERVER_LINE_PATTERN;
        MatchResult match = SERVER_LINE_PATTERN.find(firstLine, 0);
        double secondScore = 0.0;
        String group;
        Double parsed;
        double firstScore;
        // Example: "123456789.5 host" scores 123456789.5, and "host only" scores 0.0.
        if (match != null && (group = match.getGroupValues().get(1)) != null && (parsed = StringsKt.toDoubleOrNull(group)) != null) {
            firstScore = parsed;
        } else {
            firstScore = 0.0;
        }
        Double boxedFirstScore = firstScore;
        MatchResult match2 = SERVER_LINE_PATTERN.find((String) obj2, 0);
        if (match2 != null) {
            String group2 = match2.getGroupValues().get(1);
            if (group2 != null) {
                Double parsed2 = StringsKt.toDoubleOrNull(group2);
                if (parsed2 != null) {
                    secondScore = parsed2;
                }
            }
        }
        // boxedFirstScore is boxed from a primitive, so it is never null here.
        return ComparisonsKt.compareValues(boxedFirstScore, secondScore);
    }
}
