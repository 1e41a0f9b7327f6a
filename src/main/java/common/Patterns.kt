/*
 * Compiles regular expressions for static tables (TimestampParser), written from its callers.
 * compileDefault(mask, pattern) takes the pattern with no options; compile(pattern, ignoreCase,
 * multiline) sets the options its flags name.
 */
package common

object Patterns {
    @JvmStatic
    fun compileDefault(mask: Int, pattern: String): Regex = Regex(pattern)

    @JvmStatic
    fun compile(pattern: String, ignoreCase: Boolean, multiline: Boolean): Regex =
        Regex(pattern, buildSet {
            if (ignoreCase) add(RegexOption.IGNORE_CASE)
            if (multiline) add(RegexOption.MULTILINE)
        })
}
