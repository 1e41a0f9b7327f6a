/*
 * Pairs a list of text arguments with a raw byte body.
 */
package N0

internal data class Stanza(
    val args: List<String>,
    val body: ByteArray
)
