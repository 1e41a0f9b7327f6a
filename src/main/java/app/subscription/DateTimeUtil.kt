/*
 * Zero-pads date parts and builds Timestamp values from a microsecond count and a UTC flag.
 * fromEpochMillis range-checks epoch millis and scales them to micros. parseIsoDateTime matches
 * Timestamp.DATE_PATTERN and folds any offset into the minutes. It then resolves the fields to an
 * instant, in UTC or the system zone, and returns null on any failure or out-of-range result.
 */
package app.subscription

import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset

object DateTimeUtil {
/** Left-pads [n] with zeros to three digits. */
@JvmStatic fun padThreeDigits(n: Int): String {
  if (n >= 100) {
    return n.toString()
  }
  // For example, 7 becomes "007" and 42 becomes "042".
  return (if (n >= 10) "0" else "00") + n
}

/** Left-pads [n] with a zero to two digits. */
@JvmStatic fun padTwoDigits(n: Int): String {
  if (n >= 10) {
    return n.toString()
  }
  return "0$n"
}

internal fun fromEpochMillis(millis: Long): Timestamp {
  // The bound keeps millis * 1000 below Long.MAX_VALUE, so the scaling below cannot overflow.
  if (kotlin.math.abs(millis) > 8_640_000_000_000_000L) {
    throw IllegalArgumentException("DateTime out of range")
  }
  return Timestamp(millis * 1000, true)
}

internal fun parseIsoDateTime(text: String): Timestamp? {
  // Returns null unless the whole text matches the pattern.
  val match = Timestamp.DATE_PATTERN.matchEntire(text) ?: return null
  return try {
    val year = match.groups[1]!!.value.toInt()
    val month = match.groups[2]!!.value.toLong()
    val day = match.groups[3]!!.value.toLong()
    val hour = (match.groups[4]?.value?.toLong() ?: 0L)
    var minute = (match.groups[5]?.value?.toLong() ?: 0L)
    val second = (match.groups[6]?.value?.toLong() ?: 0L)
    // Fraction in microseconds: the first six digits, padded with zeros.
    val micro =
      match.groups[7]?.value?.let { digits ->
        var acc = 0L
        // The first six fraction digits are taken, missing ones count as zero: "5" gives 500000
        // and "1234567" gives 123456.
        for (i in 0 until 6) {
          acc *= 10L
          if (i < digits.length) {
            // XOR with 0x30 turns an ASCII digit character into its value.
            acc += (digits[i].code xor 0x30).toLong()
          }
        }
        acc
      } ?: 0L
    val utc = match.groups[8] != null
    if (utc && match.groups[9] != null) {
      val sign = if (match.groups[9]!!.value == "-") -1 else 1
      val offsetMin = match.groups[11]?.value?.toLong() ?: 0L
      val offsetHour = match.groups[10]!!.value.toLong()
      // Subtracting the offset moves local time to UTC; +02:00 takes 120 minutes off, and -05:30
      // adds 330.
      minute -= sign * (offsetHour * 60L + offsetMin)
    }
    // Fields are added stepwise to January 1, so overflowing values roll forward: hour 24 becomes
    // 00:00 the next day, and February 30 lands in March.
    val civil =
      LocalDateTime.of(year, 1, 1, 0, 0)
        .plusMonths(month - 1)
        .plusDays(day - 1)
        .plusHours(hour)
        .plusMinutes(minute)
        .plusSeconds(second)
    // Without the UTC marker, the time is read in the device's default zone.
    val instant = if (utc) civil.toInstant(ZoneOffset.UTC) else civil.atZone(ZoneId.systemDefault()).toInstant()
    // The exact arithmetic throws on overflow, and the catch below turns that into null.
    val microseconds = Math.addExact(Math.multiplyExact(instant.epochSecond, 1000000L), micro)
    // This is the same bound as fromEpochMillis, counted in microseconds.
    if (kotlin.math.abs(microseconds) <= 8_640_000_000_000_000_000L) {
      Timestamp(microseconds, utc)
    } else {
      null
    }
  } catch (e: Exception) {
    return null
  }
}
}
