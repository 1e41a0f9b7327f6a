/*
 * Parses one JSON value from a string into plain Kotlin values: objects become a LinkedHashMap in
 * source key order, arrays an ArrayList, strings a String, numbers a Long or Double, and true,
 * false and null their Kotlin counterparts. Every reader shares the single cursor pos, consumes
 * its token and leaves pos just past it. Callers therefore place pos on the first character of a
 * value and examine whatever follows it themselves. readValue and readObject recurse into each
 * other, while readValueStrict recurses into itself with a depth count and uses readStringStrict
 * and its own number reader. expectLiteral serves both paths and picks its error style by mode.
 */
package app.json

import app.routing.InvalidArgumentException
import app.subscription.InvalidInputException
import java.io.Serializable

/**
 * Small JSON reader over [json], starting at [pos].
 *
 * [readValue] reports errors together with the position they occur at; [readValueStrict] limits the
 * nesting depth and reports every error as "Invalid JSON". [mode] selects which of the two ways
 * [expectLiteral] reports a mismatch.
 */
class JsonParser(val json: String, val mode: Int) {

    /**
     * Index of the next unread character; every reader only moves it forward, and fail includes
     * its current value in the message.
     */
    var pos: Int = 0

    /**
     * Starts reading at the given pos instead of 0; mode is 0 here, so expectLiteral reports
     * mismatches through invalidJson.
     */
    constructor(json: String, pos: Int, changes: List<*>) : this(json, 0) {
        this.pos = pos
    }

    /** The callers' names for the one-argument form, the cursor and the strict reader. */
    constructor(json: String) : this(json, 0)

    val position: Int get() = pos

    fun readValueDepth(depth: Int): Serializable? = readValueStrict(depth)

    fun parseValue(depth: Int): Serializable? = readValueStrict(depth)

    fun readValue(depth: Int): Serializable? = readValueStrict(depth)

    /**
     * Appends the cursor to the message, e.g. "Expected ':' at 7", and never returns, so it can
     * end a when branch or stand in for a value.
     */
    fun fail(message: String): Nothing = throw InvalidArgumentException("$message at $pos")

    /**
     * Skips only tab, LF, CR and space, the four JSON whitespace characters; any other character,
     * including other Unicode spaces, stops it.
     */
    fun skipWhitespace() {
        while (pos < json.length) {
            val c = json[pos]
            if (c != '\t' && c != '\n' && c != '\r' && c != ' ') break
            pos++
        }
    }

    /**
     * Same four characters as skipWhitespace; only the strict path calls this copy.
     */
    fun skipWhitespaceStrict() {
        while (pos < json.length && (json[pos] == ' ' || json[pos] == '\t' || json[pos] == '\n' || json[pos] == '\r')) {
            pos++
        }
    }

    /**
     * Dispatches on the current character without skipping whitespace first, so a leading space
     * yields "Unexpected character". Unlike readValueStrict, it keeps no depth count: each nested
     * array or object is one more recursive call.
     */
    fun readValue(): Serializable? {
        if (pos >= json.length) fail("Unexpected end of input")
        return when (json[pos]) {
            '{' -> readObject()
            '"' -> readString()
            '[' -> {
                val list = ArrayList<Any?>()
                pos++ // skip '['
                skipWhitespace()
                // Empty-array shortcut: without it, the loop would hand ']' to readValue, which
                // rejects it.
                if (pos < json.length && json[pos] == ']') {
                    pos++ // skip ']'
                    return list
                }
                // Each pass reads one element and then requires ',' or ']'. A trailing comma as in
                // [1,] fails because, after the ',', readValue sees ']' and reports "Unexpected
                // character".
                while (pos < json.length) {
                    skipWhitespace()
                    list.add(readValue())
                    skipWhitespace()
                    if (pos >= json.length) fail("Unexpected end of input")
                    when (json[pos]) {
                        ',' -> pos++
                        ']' -> { pos++; return list }
                        else -> fail("Unexpected character")
                    }
                }
                // Reached when the input ends right after a ',', e.g. "[1,".
                fail("Unexpected end of input")
            }
            't' -> { expectLiteral("true", true); true }
            'f' -> { expectLiteral("false", false); false }
            'n' -> { expectLiteral("null", null); null }
            '-', in '0'..'9' -> readNumber()
            else -> fail("Unexpected character")
        }
    }

    /**
     * Called with pos on '{'; returns once the matching '}' has been consumed.
     */
    private fun readObject(): LinkedHashMap<String, Any?> {
        val map = LinkedHashMap<String, Any?>()
        pos++ // skip '{'
        skipWhitespace()
        if (pos < json.length && json[pos] == '}') { pos++; return map }
        while (true) {
            skipWhitespace()
            // Keys must be strings, so "{a:1}" fails here with "Expected string at 1".
            if (pos >= json.length || json[pos] != '"') fail("Expected string")
            val key = readString()
            skipWhitespace()
            if (pos >= json.length || json[pos] != ':') fail("Expected ':'")
            pos++
            skipWhitespace()
            val value = readValue()
            // A repeated key overwrites the earlier value, but LinkedHashMap keeps the key at its
            // first position, so {"a":1,"b":2,"a":3} yields a=3, b=2 in that order.
            map[key] = value
            skipWhitespace()
            if (pos >= json.length) fail("Unexpected end of input")
            when (json[pos]) {
                ',' -> pos++
                '}' -> { pos++; return map }
                else -> fail("Unexpected character")
            }
        }
    }

    fun readString(): String {
        pos++ // skip opening '"'
        val sb = StringBuilder()
        while (pos < json.length) {
            val c = json[pos++]
            when (c) {
                '"' -> return sb.toString()
                '\\' -> {
                    if (pos >= json.length) fail("Unterminated string")
                    when (val esc = json[pos++]) {
                        '"' -> sb.append('"')
                        '\\' -> sb.append('\\')
                        '/' -> sb.append('/')
                        'b' -> sb.append('\b')
                        'f' -> sb.append('\u000C')
                        'n' -> sb.append('\n')
                        'r' -> sb.append('\r')
                        't' -> sb.append('\t')
                        'u' -> {
                            if (pos + 4 > json.length) fail("Invalid unicode escape")
                            // Only plain hex digits count; a sign accepted by toIntOrNull is rejected.
                            val cp = json.substring(pos, pos + 4).toIntOrNull(16)
                                ?.takeIf { json.substring(pos, pos + 4).all { ch -> ch in '0'..'9' || ch in 'a'..'f' || ch in 'A'..'F' } }
                                ?: fail("Invalid unicode escape")
                            // Four hex digits give at most 0xFFFF, so toChar keeps the value
                            // exactly; "00e9" becomes 233, which is 'é'.
                            sb.append(cp.toChar())
                            pos += 4
                        }
                        else -> fail("Invalid escape '$esc'")
                    }
                }
                else -> {
                    // Raw characters below U+0020, such as an unescaped newline, are rejected and
                    // must be written as escapes.
                    if (c < ' ') fail("Control character in string")
                    sb.append(c)
                }
            }
        }
        // The input ended before a closing quote was found.
        fail("Unterminated string")
    }

    /**
     * Decodes exactly like readString, but every error is the position-free invalidJson.
     */
    fun readStringStrict(): String {
        pos++ // skip opening '"'
        val sb = StringBuilder()
        while (pos < json.length) {
            val c = json[pos++]
            when (c) {
                '"' -> return sb.toString()
                '\\' -> {
                    if (pos >= json.length) invalidJson()
                    when (json[pos++]) {
                        '"' -> sb.append('"')
                        '\\' -> sb.append('\\')
                        '/' -> sb.append('/')
                        'b' -> sb.append('\b')
                        'f' -> sb.append('\u000C')
                        'n' -> sb.append('\n')
                        'r' -> sb.append('\r')
                        't' -> sb.append('\t')
                        'u' -> {
                            if (pos + 4 > json.length) invalidJson()
                            var cp = 0
                            // Builds the code unit digit by digit. For example, "00e9" gives the
                            // digits 0, 0, 14 and 9, so ((0*16+0)*16+14)*16+9 = 233.
                            for (i in 0..3) {
                                val d = Character.digit(json[pos + i], 16)
                                // Character.digit also accepts non-ASCII digit characters, so the
                                // U+007F test keeps only ASCII hex digits.
                                if (d < 0 || json[pos + i] > '\u007F') invalidJson()
                                cp = cp * 16 + d
                            }
                            pos += 4
                            sb.append(cp.toChar())
                        }
                        else -> invalidJson()
                    }
                }
                else -> {
                    if (c < ' ') invalidJson()
                    sb.append(c)
                }
            }
        }
        invalidJson()
    }

    /**
     * Follows the JSON number grammar: an optional '-', then either '0' or a digit run without a
     * leading zero, then an optional fraction and exponent that each need at least one digit. "01"
     * reads as 0 and leaves pos on '1', while "1." and "1e" fail with "Missing expected digit".
     */
    private fun readNumber(): Number {
        val start = pos
        if (json[pos] == '-') pos++
        if (pos >= json.length) fail("Missing expected digit")
        // integer part
        if (json[pos] == '0') pos++
        else if (json[pos] in '1'..'9') {
            while (pos < json.length && json[pos] in '0'..'9') pos++
        } else fail("Missing expected digit")
        // fraction
        var isFloat = false
        if (pos < json.length && json[pos] == '.') {
            pos++
            if (pos >= json.length || json[pos] !in '0'..'9') fail("Missing expected digit")
            while (pos < json.length && json[pos] in '0'..'9') pos++
            isFloat = true
        }
        // exponent
        if (pos < json.length && (json[pos] == 'e' || json[pos] == 'E')) {
            pos++
            if (pos < json.length && (json[pos] == '+' || json[pos] == '-')) pos++
            if (pos >= json.length || json[pos] !in '0'..'9') fail("Missing expected digit")
            while (pos < json.length && json[pos] in '0'..'9') pos++
            isFloat = true
        }
        // Examples: "-12" has no '.' or exponent and becomes Long -12, and "1.5e3" becomes Double
        // 1500.0. "9223372036854775808" is too large for a Long and becomes roughly
        // 9.223372036854776E18.
        val s = json.substring(start, pos)
        // Integers that do not fit into a Long fall back to Double.
        if (!isFloat) {
            s.toLongOrNull(10)?.let { return it }
        }
        // A very large exponent yields Infinity here; only the strict reader rejects that case.
        return s.toDouble()
    }

    /**
     * Compares literal at pos, so "trueX" consumes "true" and leaves pos on 'X' for the caller to
     * handle. In mode 1 a mismatch such as "tru" fails with a position; any other mode throws
     * invalidJson, and this also applies when the call comes from readValue.
     */
    fun expectLiteral(literal: String, value: Boolean?) {
        when (mode) {
            1 -> {
                if (!json.startsWith(literal, pos)) {
                    fail("Unexpected character")
                }
                pos += literal.length
            }
            else -> {
                if (!json.startsWith(literal, pos)) {
                    invalidJson()
                }
                pos += literal.length
            }
        }
    }

    /**
     * Reads the same grammar as readValue, but each container passes depth + 1 to its children.
     * When called with 0, it therefore throws for any value nested more than 1000 containers deep.
     */
    fun readValueStrict(depth: Int): Serializable? {
        if (depth > 1000) invalidJson()
        return when {
            pos >= json.length -> invalidJson()
            json[pos] == '{' -> {
                pos++ // skip '{'
                val map = LinkedHashMap<String, Any?>()
                skipWhitespaceStrict()
                if (pos < json.length && json[pos] == '}') {
                    pos++ // skip '}'
                    return map
                }
                while (pos < json.length) {
                    skipWhitespaceStrict()
                    if (pos >= json.length || json[pos] != '"') invalidJson()
                    val key = readStringStrict()
                    skipWhitespaceStrict()
                    if (pos >= json.length || json[pos] != ':') invalidJson()
                    pos++ // skip ':'
                    skipWhitespaceStrict()
                    val value = readValueStrict(depth + 1)
                    map[key] = value
                    skipWhitespaceStrict()
                    if (pos >= json.length) invalidJson()
                    if (json[pos] == ',') {
                        pos++ // skip ','
                    } else if (json[pos] == '}') {
                        pos++ // skip '}'
                        return map
                    } else {
                        invalidJson()
                    }
                }
                // Reached when the input ends after a ',' inside the object.
                invalidJson()
            }
            json[pos] == '"' -> readStringStrict()
            json[pos] == '[' -> {
                pos++ // skip '['
                val list = ArrayList<Any?>()
                skipWhitespaceStrict()
                if (pos < json.length && json[pos] == ']') {
                    pos++ // skip ']'
                    return list
                }
                while (pos < json.length) {
                    skipWhitespaceStrict()
                    val value = readValueStrict(depth + 1)
                    list.add(value)
                    skipWhitespaceStrict()
                    if (pos >= json.length) invalidJson()
                    if (json[pos] == ',') {
                        pos++ // skip ','
                    } else if (json[pos] == ']') {
                        pos++ // skip ']'
                        return list
                    } else {
                        invalidJson()
                    }
                }
                invalidJson()
            }
            json[pos] == 't' -> {
                expectLiteral("true", true)
                true
            }
            json[pos] == 'f' -> {
                expectLiteral("false", false)
                false
            }
            json[pos] == 'n' -> {
                expectLiteral("null", null)
                null
            }
            else -> {
                // Inline copy of readNumber's grammar that reports errors through invalidJson.
                val start = pos
                if (pos < json.length && json[pos] == '-') pos++
                if (pos >= json.length) invalidJson()
                if (json[pos] == '0') pos++
                else if (json[pos] in '1'..'9') {
                    while (pos < json.length && json[pos] in '0'..'9') pos++
                } else invalidJson()
                var isFloat = false
                if (pos < json.length && json[pos] == '.') {
                    pos++
                    if (pos >= json.length || json[pos] !in '0'..'9') invalidJson()
                    while (pos < json.length && json[pos] in '0'..'9') pos++
                    isFloat = true
                }
                if (pos < json.length && (json[pos] == 'e' || json[pos] == 'E')) {
                    pos++
                    if (pos < json.length && (json[pos] == '+' || json[pos] == '-')) pos++
                    if (pos >= json.length || json[pos] !in '0'..'9') invalidJson()
                    while (pos < json.length && json[pos] in '0'..'9') pos++
                    isFloat = true
                }
                val s = json.substring(start, pos)
                if (!isFloat) {
                    s.toLongOrNull(10)?.let { return it }
                }
                val d = s.toDouble()
                // Rejects overflowing doubles: "1e400" parses to Infinity and fails, while
                // "1e-400" underflows to 0.0 and is accepted.
                if (d.isInfinite()) invalidJson()
                d
            }
        }
    }

    /**
     * Every strict failure throws the same InvalidInputException with message "Invalid JSON" and
     * 0, so it carries no position.
     */
    companion object {
        @JvmStatic
        fun invalidJson(): Nothing = throw InvalidInputException("Invalid JSON", 0)

        fun throwInvalidJson(): Nothing = invalidJson()

        fun failTrailingInput(): Nothing = invalidJson()

        fun failTrailingData(): Nothing = invalidJson()

        fun syntaxError(): Nothing = invalidJson()

        fun fail(): Nothing = invalidJson()
    }
}
