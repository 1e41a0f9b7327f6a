/*
 * Assigns one network type to names containing a given substring.
 */
package app.network

data class SubstringRule(
    @JvmField val contains: String,
    @JvmField val net: NetworkType,
) {
    override fun toString(): String = "Rule(contains=$contains, net=$net)"
}
