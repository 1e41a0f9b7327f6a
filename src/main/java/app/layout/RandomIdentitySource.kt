/*
 * Produces a new pair from randomIdentity each time it is called.
 */
package app.layout

object RandomIdentitySource : () -> Pair<*, *> {
    override fun invoke(): Pair<*, *> = randomIdentity()
}
