/*
 * A pair of optional strings. XrayConfigConverter.collectLinks records with it, in source order,
 * either a profile id (first) or a direct link (second).
 */
package app.entries

data class HeaderEntry(val first: String?, val second: String?)
