/*
 * Describes one switchable entry, matched by linkKey, with a network kind that may be null.
 */
package app.network


/**
 * 一条小分组：[linkKey] 为其标识；
 * [kind] 为其网别（可为 null）。
 */
data class SwitchEntry(
    val linkKey: String,
    val name: String,
    val kind: NetworkType?,
) {
    override fun toString(): String = "Entry(linkKey=$linkKey, name=$name, kind=$kind)"
}
