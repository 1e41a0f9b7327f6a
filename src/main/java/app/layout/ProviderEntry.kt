/*
 * Holds a provider identifier, an optional label and an index; the public constructor discards its
 * kind argument.
 */
package app.layout

internal class ProviderEntry private constructor(val identifier: String, val label: String?, val index: Int) {
    @Suppress("UNUSED_PARAMETER")
    constructor(index: Int, kind: Int, identifier: String, label: String?) : this(identifier, label, index)
}
