/*
 * Orders server-list lines by the number that ServerListBuilder.SERVER_LINE_PATTERN captures in
 * group 1. A line that does not match, or whose group does not parse as a double, scores 0.0 and
 * sorts together with real zero scores.
 */
package app.diagnostics;

import comparison.ValueComparisons;

import regex.MatchGroups;
import regex.NumberParsing;
import regex.RegexMatchResult;
import regex.RegexPattern;

import java.util.Comparator;

public final class ScoreComparator implements Comparator {

    @Override
    public final int compare(Object obj, Object obj2) {
        String str = (String) obj;
        RegexPattern SERVER_LINE_PATTERN = ServerListBuilder.SERVER_LINE_PATTERN;
        RegexMatchResult match = SERVER_LINE_PATTERN.find(str);
        double secondScore = 0.0;
        String group;
        Double parsed;
        double firstScore;
        // Example: "123456789.5 host" scores 123456789.5, and "host only" scores 0.0.
        if (match != null && (group = (String) ((MatchGroups) match.groupValues()).get(1)) != null && (parsed = NumberParsing.toDoubleOrNull(group)) != null) {
            firstScore = parsed;
        } else {
            firstScore = 0.0;
        }
        Double valueOf = firstScore;
        RegexMatchResult match2 = SERVER_LINE_PATTERN.find((String) obj2);
        if (match2 != null) {
            String group2 = (String) ((MatchGroups) match2.groupValues()).get(1);
            if (group2 != null) {
                Double parsed2 = NumberParsing.toDoubleOrNull(group2);
                if (parsed2 != null) {
                    secondScore = parsed2;
                }
            }
        }
        // valueOf is boxed from a primitive, so it is never null here.
        return ValueComparisons.compareNullable(valueOf, secondScore);
    }
}
