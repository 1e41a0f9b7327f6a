/*
 * Holds an instant as a microsecond count, with a flag choosing UTC or the system zone for
 * display. toIsoString splits the count into whole seconds and a non-negative microsecond
 * remainder, then formats the date and time in the chosen zone. It appends Z only for UTC. equals
 * and hashCode compare both fields, so the same instant with different flags is unequal.
 */
package app.subscription;

import app.common.Utils;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;

public final class Timestamp implements Comparable<Timestamp> {
    /**
     * Matches a signed four-to-six-digit year, month and day with optional dashes, then an
     * optional time, fraction and Z or signed hour offset.
     */
    public static final kotlin.text.Regex DATE_PATTERN = new kotlin.text.Regex("([+-]?[0-9]{4,6})-?([0-9][0-9])-?([0-9][0-9])(?:[ T]([0-9][0-9])(?::?([0-9][0-9])(?::?([0-9][0-9])(?:[.,]([0-9]+))?)?)?( ?[zZ]| ?([-+])([0-9][0-9])(?::?([0-9][0-9]))?)?)?");
    public final long micros;
    public final boolean utc;

    public Timestamp(long micros, boolean utc) {
        this.micros = micros;
        this.utc = utc;
    }

    // Ordered by the instant (DataParsers sorts inbox messages newest first)
    @Override
    public final int compareTo(Timestamp other) {
        return Long.compare(this.micros, other.micros);
    }

    public final long toEpochMillis() {
        // Floor division rounds negative counts down, so -1 microsecond becomes -1 millisecond,
        // not 0.
        return Math.floorDiv(this.micros, 1000L);
    }

    public final String toIsoString() {
        String yearText;
        String microText;
        String result;
        long total = this.micros;
        long floorDiv = Math.floorDiv(total, 1000000L);
        // floorMod stays within 0 to 999999 even for negative totals; -1 gives seconds -1 and
        // remainder 999999.
        long floorMod = Math.floorMod(total, 1000000L);
        ZoneId zoneId = this.utc ? ZoneOffset.UTC : ZoneId.systemDefault();
        LocalDateTime dateTime = LocalDateTime.ofInstant(Instant.ofEpochSecond(floorDiv), zoneId);
        int year = dateTime.getYear();
        // Years 1000 to 9999 print as they are, and smaller absolute years are zero-padded to four
        // digits, so 5 becomes 0005 and -5 becomes -0005.
        if (-9999 <= year && year < 10000) {
            int absYear = Math.abs(year);
            String sign = year < 0 ? "-" : "";
            if (absYear >= 1000) {
                yearText = String.valueOf(year);
            } else if (absYear >= 100) {
                yearText = sign + "0" + absYear;
            } else if (absYear >= 10) {
                yearText = sign + "00" + absYear;
            } else {
                yearText = sign + "000" + absYear;
            }
        } else {
            // Years outside four digits always carry a sign.
            int absYear = Math.abs(year);
            String sign = year < 0 ? "-" : "+";
            // Pads to at least six digits: 12345 becomes +012345, while 123456 stays +123456.
            if (absYear >= 100000) {
                yearText = sign + absYear;
            } else {
                yearText = sign + "0" + absYear;
            }
        }
        // The remainder splits into millis and leftover micros: 1500250 gives one second, millis
        // 500 and extra 250.
        int millis = (int) (floorMod / 1000);
        int extraMicros = (int) (floorMod % 1000);
        String month = DateTimeUtil.padTwoDigits(dateTime.getMonthValue());
        String day = DateTimeUtil.padTwoDigits(dateTime.getDayOfMonth());
        String hour = DateTimeUtil.padTwoDigits(dateTime.getHour());
        String minute = DateTimeUtil.padTwoDigits(dateTime.getMinute());
        String second = DateTimeUtil.padTwoDigits(dateTime.getSecond());
        String millisText = DateTimeUtil.padThreeDigits(millis);
        // Extra microsecond digits are appended only when non-zero; whole milliseconds print only
        // the millisecond part.
        if (extraMicros != 0) {
            microText = DateTimeUtil.padThreeDigits(extraMicros);
        } else {
            microText = "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(yearText);
        sb.append("-");
        sb.append(month);
        sb.append("-");
        sb.append(day);
        Utils.appendFour(sb, "T", hour, ":", minute);
        Utils.appendFour(sb, ":", second, ".", millisText);
        sb.append(microText);
        String text = sb.toString();
        // Local text carries no offset suffix, so the string alone does not pin down the instant.
        if (this.utc) {
            result = Utils.concat(text, "Z");
        } else {
            result = text;
        }
        return result;
    }

    public final Timestamp toUtc() {
        // Keeps the same microsecond count and only changes the display zone; an already-UTC value
        // is returned itself.
        if (this.utc) {
            return this;
        }
        return new Timestamp(this.micros, true);
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof Timestamp)) {
            return false;
        }
        Timestamp timestamp = (Timestamp) obj;
        return timestamp.micros == this.micros && timestamp.utc == this.utc;
    }

    @Override
    public final int hashCode() {
        return Boolean.hashCode(this.utc) + (Long.hashCode(this.micros) * 31);
    }

    @Override
    public final String toString() {
        return toIsoString();
    }
}
