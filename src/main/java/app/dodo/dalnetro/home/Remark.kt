/*
 * A link title split by ServerUrls.parseServerDescription: the name before a
 * "?serverDescription=" parameter and the decoded description, null when there is none.
 */
package app.dodo.dalnetro.home

data class Remark(
    val name: String,
    val description: String?,
)
