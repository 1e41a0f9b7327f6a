package app.routing

import java.math.BigInteger

/** Checks a regular expression pattern for syntax errors, failing with an [IllegalArgumentException]. */
class RegexSyntaxChecker(private val pattern: String) {
    private var position: Int = 0
    private val groupNames = HashSet<String>()
    private val namedReferences = ArrayList<String>()
    private val hasNamedGroups: Boolean = Regex("\\(\\?<[^=!]").containsMatchIn(pattern)

    private companion object {
        fun fail(message: String): Nothing {
            throw IllegalArgumentException(message)
        }

        fun isGroupName(name: String): Boolean =
            name.isNotEmpty()
                && (name[0].isLetter() || name[0] == '$' || name[0] == '_')
                && name.all { it.isLetterOrDigit() || it == '$' || it == '_' }
    }

    private fun parseTerms() {
        while (true) {
            if (position >= pattern.length) return
            if (pattern.getOrNull(position) == '|') return
            if (pattern.getOrNull(position) == ')') return

            val c = pattern[position]
            when {
                // anchors take no quantifier
                c == '$' || c == '^' -> {
                    position++
                    continue
                }
                c == '?' ->
                    fail("Nothing to repeat")
                c == '*' || c == '+' ->
                    fail("Nothing to repeat")
                c == '{' -> {
                    if (parseQuantifier(position) != null) {
                        fail("Nothing to repeat")
                    } else {
                        position++
                    }
                }
                c == '\\' -> {
                    when (pattern.getOrNull(position + 1)) {
                        'b' -> { position += 2; continue }
                        'B' -> { position += 2; continue }
                        else -> {}
                    }
                    position++
                    val escaped = pattern.getOrNull(position)
                        ?: fail("\\ at end of pattern")
                    if (escaped == 'k' && hasNamedGroups) {
                        position++
                        if (pattern.getOrNull(position) != '<') fail("Invalid named reference")
                        val end = pattern.indexOf('>', startIndex = position + 1)
                        if (end < 0) fail("Invalid named reference")
                        val name = pattern.substring(position + 1, end)
                        if (!isGroupName(name)) fail("Invalid named reference")
                        namedReferences.add(name)
                        position = end + 1
                    } else {
                        position++
                    }
                }
                c == '[' -> {
                    position++
                    if (pattern.getOrNull(position) == '^') position++
                    while (true) {
                        if (position >= pattern.length) fail("Unterminated character class")
                        if (pattern.getOrNull(position) == ']') { position++; break }
                        val start = parseChar()
                        if (pattern.getOrNull(position) == '-'
                            && pattern.getOrNull(position + 1) != null
                            && pattern.getOrNull(position + 1) != ']'
                        ) {
                            position++
                            val end = parseChar()
                            if (start != null && end != null && start > end) {
                                fail("Range out of order in character class")
                            }
                        }
                    }
                }
                c == '(' -> {
                    when {
                        pattern.startsWith("(?<=", position)
                            || pattern.startsWith("(?<!", position) -> {
                            position += 4
                            parseAlternation()
                            if (pattern.getOrNull(position) != ')') fail("Unterminated group")
                            position++
                            // lookbehind takes no quantifier
                            continue
                        }
                        pattern.startsWith("(?=", position)
                            || pattern.startsWith("(?!", position)
                            || pattern.startsWith("(?:", position) -> {
                            position += 3
                            parseAlternation()
                            if (pattern.getOrNull(position) != ')') fail("Unterminated group")
                            position++
                        }
                        pattern.startsWith("(?<", position) -> {
                            position += 3
                            val end = pattern.indexOf('>', startIndex = position)
                            if (end < 0) fail("Invalid capture group name")
                            val name = pattern.substring(position, end)
                            if (!isGroupName(name)) fail("Invalid capture group name")
                            if (!groupNames.add(name)) fail("Duplicate capture group name")
                            position = end + 1
                            parseAlternation()
                            if (pattern.getOrNull(position) != ')') fail("Unterminated group")
                            position++
                        }
                        pattern.startsWith("(?", position) -> {
                            fail("Invalid group")
                        }
                        else -> {
                            position++
                            parseAlternation()
                            if (pattern.getOrNull(position) != ')') fail("Unterminated group")
                            position++
                        }
                    }
                }
                c == ')' -> {
                    fail("Unmatched ')'")
                }
                else -> {
                    position++
                }
            }

            // optional quantifier, then lazy marker
            when (pattern.getOrNull(position)) {
                '*', '+', '?' -> position++
                '{' -> {
                    val next = parseQuantifier(position)
                    if (next != null) position = next
                }
            }
            if (pattern.getOrNull(position) == '?') position++
        }
    }

    private fun parseChar(): Int? {
        if (pattern[position] != '\\') {
            val codePoint = pattern.codePointAt(position)
            position += Character.charCount(codePoint)
            return codePoint
        }
        position++
        val c = pattern.getOrNull(position) ?: fail("\\ at end of pattern")
        position++
        return when (c) {
            'd', 'D', 's', 'S', 'w', 'W' -> null
            'b' -> 0x8
            't' -> 0x9
            'n' -> 0xa
            'v' -> 0xb
            'f' -> 0xc
            'r' -> 0xd
            'x' -> parseHex(2) ?: 'x'.code
            'u' -> parseHex(4) ?: 'u'.code
            'c' -> {
                val d = pattern.getOrNull(position)
                if (d != null && (d.isLetter() && d < '\u0080' || d in '0'..'9' || d == '_')) {
                    position++
                    d.code % 32
                } else {
                    position--
                    92
                }
            }
            in '0'..'7' -> {
                var value = c - '0'
                for (i in 1..2) {
                    val d = pattern.getOrNull(position)
                    if (d !in '0'..'7') break
                    val tmp = value * 8 + (d!! - '0')
                    if (tmp > 0xff) break
                    value = value * 8 + (d - '0')
                    position++
                }
                value
            }
            else -> c.code
        }
    }

    private fun parseAlternation() {
        parseTerms()
        while (pattern.getOrNull(position) == '|') {
            position++
            parseTerms()
        }
    }

    private fun parseHex(count: Int): Int? {
        if (position + count > pattern.length) return null
        val str = pattern.substring(position, position + count)
        if (str.any { it !in '0'..'9' && it !in 'a'..'f' && it !in 'A'..'F' }) return null
        position += count
        return str.toInt(16)
    }

    fun validate() {
        parseAlternation()
        if (position < pattern.length) fail("Unmatched ')'")
        namedReferences.forEach { ref ->
            if (ref !in groupNames) fail("Invalid named capture referenced")
        }
    }

    private fun parseQuantifier(start: Int): Int? {
        var i = start + 1
        val from = i
        while (i < pattern.length && pattern[i] in '0'..'9') i++
        if (i == from) return null
        val lower = pattern.substring(from, i).toBigInteger()

        val upper: BigInteger?
        if (pattern.getOrNull(i) == ',') {
            i++
            val upperFrom = i
            while (i < pattern.length && pattern[i] in '0'..'9') i++

            upper = if (i > upperFrom)
                pattern.substring(upperFrom, i).toBigInteger()
            else
                null
        } else {
            // {n}
            upper = lower
        }

        if (pattern.getOrNull(i) != '}') return null

        if (upper != null && upper < lower) fail("numbers out of order in {} quantifier")
        return i + 1
    }
}
