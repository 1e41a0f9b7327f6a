/*
 * Immutable holder of a nullable label plus identity and logical strings.
 */
package ping2

class ProbeIdentity(
    val label: String?,
    val identity: String,
    val logical: String
)
