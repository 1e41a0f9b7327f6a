/*
 * Written from its caller (app.rescue.ShareLinkParser.classify): isUnsafe is
 * ProviderUtils.hasControlChars under the name the rescue code calls it by (control or format
 * code points; a line feed only when allowNewlines is false).
 */
package app.subscription

object TextChecks {
    fun isUnsafe(text: String, allowNewlines: Boolean): Boolean = ProviderUtils.hasControlChars(text, allowNewlines)
}
