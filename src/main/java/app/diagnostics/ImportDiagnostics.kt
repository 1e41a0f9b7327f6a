/*
 * Rewrites regex patterns so that shorthand classes, dot, dollar and letter case follow fixed
 * definitions under java.util.regex, and turns subscription import failures into a size-limited
 * diagnostics report. toJavaRegex walks the pattern once, expanding escapes and character classes
 * itself, and returns a Regex compiled with no flags. fromImportFailure maps the failure code or
 * exception type to a reason string, a ScanFrame kind and a numeric code, then serializes a
 * payload trimmed to 1 KiB.
 */
package app.diagnostics

import app.routing.InvalidArgumentException
import N0.SubscriptionException
import dns.LongList
import app.subscription.ErrorCode
import app.subscription.InvalidInputException
import app.diagnostics.InvalidInputException as DiagnosticsFormatException
import app.subscription.SubscriptionLoadException
import app.subscription.SubscriptionProfiles

object ImportDiagnostics {
    /**
     * When caseInsensitive is true, every letter that has a case pair is widened to both cases,
     * so a becomes [aA] and [a-c] becomes [a-cA-C].
     */
    fun toJavaRegex(
        pattern: String,
        caseInsensitive: Boolean,
        regexHasNonAscii: Boolean,
    ): Regex {
        // a leading NUL marks a class body that is copied without escaping
        fun parseEscape(index: Int): Pair<String, Int> {
            // Returns the class-item text and the index after it; for example, a backslash
            // followed by d returns the marked digit range and index + 2. Other escaped
            // characters, including uppercase shorthands, yield the character itself, and a
            // backslash at the very end throws StringIndexOutOfBoundsException.
            return when (val char = pattern[index]) {
                '\\' -> {
                    when (val escaped = pattern[index + 1]) {
                        'd' -> "\u00000-9" to index + 2
                        'w' -> "\u0000A-Za-z0-9_" to index + 2
                        's' -> "\u0000\\t\\n\\u000B\\f\\r \\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF" to index + 2
                        't' -> "\t" to index + 2
                        'n' -> "\n" to index + 2
                        'r' -> "\r" to index + 2
                        'f' -> "\u000C" to index + 2
                        'v' -> "\u000B" to index + 2
                        'b' -> "\b" to index + 2
                        else -> escaped.toString() to index + 2
                    }
                }
                else -> char.toString() to index + 1
            }
        }

        fun hasCasePair(char: Char): Boolean {
            // ASCII letters always count; other characters count only when regexHasNonAscii is set
            // and uppercasing or lowercasing gives a different character.
            if (char in 'a'..'z' || char in 'A'..'Z') return true
            if (regexHasNonAscii && char >= '\u0080') {
                val upper = char.uppercaseChar()
                val other = if (upper == char) char.lowercaseChar() else upper
                if (other != char) return true
            }
            return false
        }

        // Escapes characters that are special inside a Java class, including & so that && is never
        // read as intersection, and writes control characters as escape sequences.
        fun escapeChar(char: Char): String = when (char) {
            '\\', '[', ']', '^', '-', '&' -> "\\$char"
            '\n' -> "\\n"
            '\t' -> "\\t"
            '\r' -> "\\r"
            else -> char.toString()
        }

        val result = StringBuilder()
        var index = 0
        while (index < pattern.length) {
            when (val char = pattern[index]) {
                '\\' -> {
                    // Outside classes, uppercase shorthands become negated classes and \b becomes
                    // ASCII word-boundary lookarounds; any other escape is passed through with its
                    // backslash.
                    val escaped = pattern[index + 1]
                    result.append(
                        when (escaped) {
                            'D' -> "[^0-9]"
                            'S' -> "[^\\t\\n\\u000B\\f\\r \\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF]"
                            'W' -> "[^A-Za-z0-9_]"
                            'b' -> "(?:(?<=[A-Za-z0-9_])(?![A-Za-z0-9_])|(?<![A-Za-z0-9_])(?=[A-Za-z0-9_]))"
                            'd' -> "[0-9]"
                            's' -> "[\\t\\n\\u000B\\f\\r \\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF]"
                            'v' -> "\\u000B"
                            'w' -> "[A-Za-z0-9_]"
                            else -> "\\" + escaped
                        }
                    )
                    index += 2
                }
                '[' -> {
                    result.append('[')
                    var position = index + 1
                    if (pattern.getOrNull(position) == '^') {
                        result.append('^')
                        // A leading ^ negates the class and is kept ahead of all items.
                        position = index + 2
                    }
                    // Collects opposite-case counterparts, which are appended just before the
                    // closing bracket and so fall inside any negation.
                    val closeFold = StringBuilder()
                    // An unterminated class runs past the end of the pattern and throws.
                    while (pattern[position] != ']') {
                        val first = parseEscape(position)
                        position = first.second
                        val firstValue = first.first
                        // A range needs a single-character start and a '-' that is not directly
                        // before ']'; a trailing '-' is copied as an escaped literal.
                        if (
                            pattern[position] == '-' &&
                            pattern[position + 1] != ']' &&
                            firstValue.length == 1
                        ) {
                            val second = parseEscape(position + 1)
                            val secondValue = second.first
                            // A shorthand after '-', as in [a-\d], leaves the start as a single
                            // character, and the '-' is then read as a literal.
                            if (secondValue.length == 1) {
                                result
                                    .append(escapeChar(firstValue[0]))
                                    .append('-')
                                    .append(escapeChar(secondValue[0]))
                                if (caseInsensitive) {
                                    val first = firstValue[0]
                                    val last = secondValue[0]
                                    // Only ranges whose ends are both lowercase or both uppercase
                                    // get a folded copy; a-Z or 0-9 add nothing.
                                    val caseGroup = when {
                                        first in 'a'..'z' && last in 'a'..'z' ->
                                            first.uppercaseChar().toString() + "-" + last.uppercaseChar()

                                        first in 'A'..'Z' && last in 'A'..'Z' ->
                                            first.lowercaseChar().toString() + "-" + last.lowercaseChar()

                                        else -> null
                                    }
                                    if (caseGroup != null) {
                                        closeFold.append(caseGroup)
                                    }
                                }
                                position = second.second
                                continue
                            }
                        }
                        if (firstValue.length == 1) {
                            result.append(escapeChar(firstValue[0]))
                            if (caseInsensitive && hasCasePair(firstValue[0])) {
                                val char = firstValue[0]
                                val cross = char.uppercaseChar()
                                closeFold.append(escapeChar(if (cross != char) cross else char.lowercaseChar()))
                            }
                        } else {
                            // Drops the marker character and copies the shorthand's range text
                            // unescaped, for example 0-9 for \d.
                            result.append(firstValue.substring(1))
                        }
                    }
                    result.append(closeFold).append(']')
                    // Resumes just after the closing bracket.
                    index = position + 1
                }
                '.' -> {
                    // Dot excludes the line terminators \n, \r, U+2028 and U+2029 but matches any
                    // other character.
                    result.append("[^\\n\\r\\u2028\\u2029]")
                    index += 1
                }
                '$' -> {
                    // \z matches only at the very end of input, not before a final line
                    // terminator.
                    result.append("\\z")
                    index += 1
                }
                else -> {
                    if (caseInsensitive && hasCasePair(char)) {
                        val upper = char.uppercaseChar()
                        val other = if (upper != char) upper else char.lowercaseChar()
                        // For example k becomes [kK]; characters such as (, ^ or digits are copied
                        // unchanged.
                        result.append("[").append(char).append(other).append(']')
                    } else {
                        result.append(char)
                    }
                    index += 1
                }
            }
        }
        // No RegexOption is passed, because case handling lives entirely in the rewritten text.
        return Regex(result.toString())
    }

    fun fromImportFailure(
        error: Exception,
        operation: String,
    ): DiagnosticsContext? {
        // failure is null for any exception that is not a SubscriptionLoadException.
        val failure = (error as? SubscriptionLoadException)?.failure
        // Cancelled imports produce no report.
        if (failure == ErrorCode.CANCELLED) {
            return null
        }
        val reason = when (failure) {
            ErrorCode.INVALID_URL -> "invalidURL"
            ErrorCode.TRANSPORT -> "transport"
            ErrorCode.TLS -> "tls"
            ErrorCode.HTTP -> "httpStatus"
            ErrorCode.HWID_REQUIRED -> "hwidRequired"
            ErrorCode.HWID_LIMIT -> "hwidLimitReached"
            ErrorCode.EXPIRED -> "subscriptionExpired"
            ErrorCode.UNSUPPORTED -> "unsupportedConfiguration"
            ErrorCode.OVERSIZED -> "oversized"
            ErrorCode.DEADLINE -> "deadline"
            ErrorCode.REDIRECT_REJECTED -> "redirectRejected"
            ErrorCode.ATTEMPT_LIMIT -> "attemptLimit"
            ErrorCode.PROTECTED_RESPONSE -> "decryptionFailed"
            ErrorCode.FALLBACK_PROVIDER_MISMATCH -> "fallbackProviderMismatch"
            else -> when {
                error is SubscriptionException -> "decryptionFailed"
                error is DiagnosticsFormatException ||
                    error is InvalidInputException ||
                    error is InvalidArgumentException ->
                    "unsupportedConfiguration"
                else -> "unrecognized"
            }
        }
        // Only transport, TLS and deadline failures get their own kind; every other reason is
        // reported as INVALID_PROFILE.
        val kind = when (failure) {
            ErrorCode.TRANSPORT -> ScanFrame.NETWORK_TIMEOUT
            ErrorCode.TLS -> ScanFrame.TLS_FAILED
            ErrorCode.DEADLINE -> ScanFrame.IMPORT_TIMEOUT
            else -> ScanFrame.INVALID_PROFILE
        }
        val attempts = emptyList<Map<String, Any?>>()
        // attemptCount is clamped to 0..22 and also bounds each attempt's reported number.
        val attemptCount = 0L.coerceIn(0L, 22L)
        // only the last four attempts are reported
        val recentAttempts = attempts
            .drop(if (attempts.size > 4) attempts.size - 4 else 0)
            .map { attempt ->
                val number = asLong(attempt["number"])
                // Out-of-range values are normalized: an httpStatus of 700 becomes null and an
                // elapsedMs of 400000 becomes 300000.
                val httpStatus = asLong(attempt["httpStatus"])
                val elapsedMs = asLong(attempt["elapsedMs"])
                linkedMapOf<String, Any?>(
                    "number" to (number?.coerceIn(0L, attemptCount) ?: 0L),
                    "source" to attempt["source"],
                    "format" to attempt["format"],
                    "outcome" to attempt["outcome"],
                    "httpStatus" to (if (httpStatus != null && httpStatus in 100..599) httpStatus else null),
                    "transportCode" to null,
                    "elapsedMs" to elapsedMs?.coerceIn(0L, 300_000L),
                )
            }
            .toMutableList()
        // A linked map keeps the keys in this order when serialized.
        val payload = linkedMapOf<String, Any?>(
            "schemaVersion" to 1L,
            "operation" to operation,
            "reason" to reason,
            "attemptCount" to attemptCount,
            "fallback" to "not-configured",
            "totalMs" to null,
            "attempts" to recentAttempts,
        )
        // drop the oldest attempts until the payload fits in 1 KiB
        while (recentAttempts.isNotEmpty() &&
            SubscriptionProfiles.utf8ByteLength(SubscriptionProfiles.toJsonString(payload)) > 1024L
        ) {
            // The oldest kept attempt goes first; if the payload is still over 1024 bytes with no
            // attempts left, it is reported as is.
            recentAttempts.removeAt(0)
        }
        // A payload that AppUtils cannot convert raises DiagnosticsFormatException instead of
        // returning null.
        val report = toDiagnosticsReport(payload)
            ?: throw DiagnosticsFormatException("Invalid import diagnostics")
        // Reasons missing from reasonCodes use code 15.
        val code = DiagnosticsContext.REASON_CODES[reason] ?: 15
        return DiagnosticsContext(kind, LongList(ErrorDomain.IMPORT, code), report)
    }

    /**
     * Bit value 2 of flags sets caseInsensitive, and non-ASCII letters never get case pairs here.
     */
    fun toJavaRegexDefault(flags: Int, pattern: String): Regex =
        toJavaRegex(
            pattern,
            (flags and 2) != 0,
            false,
        )

    // A whole-number value as Long (e3.AppUtils.asLong, left out with its grab-bag)
    private fun asLong(value: Any?): Long? = when (value) {
        is Long -> value
        is Int -> value.toLong()
        else -> null
    }

    // The report when its keys and values are ones a report may carry (e3.AppUtils' report check,
    // left out with its grab-bag), else null
    private fun toDiagnosticsReport(payload: LinkedHashMap<String, Any?>): DiagnosticsReport? =
        if (payload.keys == DiagnosticsReport.TOP_LEVEL_KEYS && payload["operation"] in DiagnosticsReport.ACTIONS &&
            payload["reason"] in DiagnosticsReport.ERROR_CODES && payload["fallback"] in DiagnosticsReport.SKIP_REASONS
        ) DiagnosticsReport(payload) else null
}
