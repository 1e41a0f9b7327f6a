/*
 * Formats a count of microseconds since the Unix epoch as a UTC ISO-8601 timestamp with
 * millisecond precision, adding a second group of three digits only when sub-millisecond
 * microseconds remain.
 */
package app.dodo.dalnetro.geo;

import app.common.Utils;
import text.RegexPattern;
import text.StringUtils;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

public final class TimestampFormatter {
    public static final RegexPattern isoPattern = new RegexPattern(
            "^([+-]?\\d{4,6})-?(\\d\\d)-?(\\d\\d)"
                    + "(?:[ T](\\d\\d)(?::?(\\d\\d)(?::?(\\d\\d)(?:[.,](\\d+))?)?)?"
                    + "( ?[zZ]| ?([-+])(\\d\\d)(?::?(\\d\\d))?)?)?$"
    );

    public static final TimestampFormatter instance = new TimestampFormatter();

    public static String formatEpochMicros(long epochMicros) {
        // floorDiv and floorMod keep microsOfSecond within 0..999999 for negative input, e.g. -1
        // gives second -1 and 999999 micros, so instants before 1970 land on the earlier second.
        long seconds = Math.floorDiv(epochMicros, 1_000_000L);
        long microsOfSecond = Math.floorMod(epochMicros, 1_000_000L);

        LocalDateTime dateTime = java.time.LocalDateTime.ofEpochSecond(
                seconds,
                0,
                ZoneOffset.UTC
        );
        int year = dateTime.getYear();
        String yearText;
        // Years 0 through 9999 are padded to four characters; any other year gets an explicit sign
        // and six characters, e.g. year -50 is written as "-" plus 50 padded to six.
        if (year >= 0 && year < 10_000) {
            yearText = StringUtils.padStart(4, String.valueOf(year));
        } else if (year < 0) {
            yearText = Utils.concat("-", StringUtils.padStart(6, String.valueOf(-year)));
        } else {
            yearText = Utils.concat("+", StringUtils.padStart(6, String.valueOf(year)));
        }

        // Microseconds are split into a millisecond group and a remainder, e.g. 1500 gives millis
        // 1 and remainder 500, so both groups appear, while 2000 gives millis 2 and no microsecond
        // group.
        String millisText = StringUtils.padStart(3, String.valueOf(microsOfSecond / 1_000L));
        long remainingMicros = microsOfSecond % 1_000L;
        String monthText = StringUtils.padStart(2, String.valueOf(dateTime.getMonthValue()));
        String dayText = StringUtils.padStart(2, String.valueOf(dateTime.getDayOfMonth()));
        String hourText = StringUtils.padStart(2, String.valueOf(dateTime.getHour()));
        String minuteText = StringUtils.padStart(2, String.valueOf(dateTime.getMinute()));
        String secondText = StringUtils.padStart(2, String.valueOf(dateTime.getSecond()));
        String microsText = remainingMicros == 0L
                ? ""
                : StringUtils.padStart(3, String.valueOf(remainingMicros));

        StringBuilder out = new StringBuilder();
        out.append(yearText);
        out.append('-');
        out.append(monthText);
        out.append('-');
        out.append(dayText);
        Utils.appendFour(out, "T", hourText, ":", minuteText);
        Utils.appendFour(out, ":", secondText, ".", millisText);
        return Utils.appendTwo(out, microsText, "Z");
    }
}
