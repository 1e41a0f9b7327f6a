/*
 * Turns loosely formatted date strings into Timestamp values and converts between calendar fields
 * and epoch microseconds in a given zone. parseDateTime tries a decimal number as epoch seconds or
 * milliseconds, then an ISO date-time, then a day-month-year pattern with an optional time, and
 * returns at the first stage that matches.
 */
package actions2

import common.Patterns
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import kotlin.math.floor
import app.subscription.Timestamp
import app.subscription.DateTimeUtil
import app.subscription.parseNumber
import app.subscription.parseLongLiteral
import app.subscription.trimJsonWhitespace

object TimestampParser {

    fun parseDateTime(raw: String?, zone: ZoneId): Timestamp? {
        val input = raw?.trimJsonWhitespace() ?: return null
        // Blank input and the literal "0" both mean no value.
        if (input.isEmpty() || input == "0") return null
        val decimal = input.parseNumber()
        if (decimal != null) {
            if (decimal.isNaN() || decimal.isInfinite()) return null
            // Rounds half away from zero
            val number = if (decimal < 0.0) -floor(-decimal + 0.5).toLong() else floor(decimal + 0.5).toLong()
            return runCatching {
                // Values below ten billion are taken as seconds, so 1700000000 becomes
                // 1700000000000 ms, while 1700000000000 is kept as is. An overflowing multiply is
                // caught and yields null.
                DateTimeUtil.fromEpochMillis(if (number < 10_000_000_000L) Math.multiplyExact(number, 1000L) else number)
            }.getOrNull()
        }
        DateTimeUtil.parseIsoDateTime(input)?.let { return it }
        val match = DATE_PATTERN.matchEntire(input) ?: return null
        val day = match.groupValues[1].parseLongLiteral() ?: return null
        val month = match.groupValues[2].parseLongLiteral() ?: return null
        val rawYear = match.groupValues[3].parseLongLiteral() ?: return null
        // Two-digit years are placed in the 2000s, so 24 becomes 2024.
        val year = if (rawYear < 100L) rawYear + 2000L else rawYear
        // Without a time part the end of the day is used
        val hasTime = match.groups[4] != null
        val hour = if (hasTime) match.groupValues[4].parseLongLiteral() ?: 0L else 23L
        val minute = if (hasTime) match.groupValues[5].parseLongLiteral() ?: 0L else 59L
        val second = if (hasTime) match.groups[6]?.value?.parseLongLiteral() ?: 0L else 59L
        return runCatching { Timestamp(toEpochMicros(year, month, day, hour, minute, second, zone), false) }.getOrNull()
    }

    fun toEpochMicros(year: Long, month: Long, day: Long, hour: Long, minute: Long, second: Long, zone: ZoneId): Long {
        // Starts at January 1 and adds offsets, so out-of-range fields roll over: month 13 becomes
        // January of the next year.
        val dateTime = LocalDateTime.of(year.toInt(), 1, 1, 0, 0)
            .plusMonths(month - 1)
            .plusDays(day - 1)
            .plusHours(hour)
            .plusMinutes(minute)
            .plusSeconds(second)
        val instant = dateTime.atZone(zone).toInstant()
        return Math.addExact(
            Math.multiplyExact(instant.epochSecond, 1_000_000L),
            (instant.nano / 1000L).toLong(),
        )
    }

    fun toLocalDateTime(timestampMicros: Long, zone: ZoneId): LocalDateTime {
        // floorDiv and floorMod keep the nano part non-negative before 1970, so -1 micros becomes
        // second -1 plus 999999000 nanos.
        val instant = Instant.ofEpochSecond(
            Math.floorDiv(timestampMicros, 1_000_000L),
            Math.floorMod(timestampMicros, 1_000_000L) * 1000L,
        )
        return LocalDateTime.ofInstant(instant, zone)
    }

    val PERIODS = listOf("3d", "2d", "1d", "6h", "1h")
    val COUNTS = listOf(5, 4, 3, 2)
    val MINUTE_STEPS = listOf(15L, 9L, 3L)

    init {
        Patterns.compileDefault(6, "\\r?\\n")
        Patterns.compile("\u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0430:\\s*([^\u2014-]+)", false, true)
        Patterns.compileDefault(6, "\\s+")
    }

    /**
     * Matches day, month and year separated by dot, slash or hyphen, optionally followed by
     * hours:minutes and optional seconds.
     */
    val DATE_PATTERN = Patterns.compileDefault(6, "^(\\d{1,2})[./-](\\d{1,2})[./-](\\d{2,4})(?:\\s+(\\d{1,2}):(\\d{2})(?::(\\d{2}))?)?$")
}
