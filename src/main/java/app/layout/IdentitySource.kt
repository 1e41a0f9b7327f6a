/*
 * Returns a fresh pair from randomIdentity each time it is invoked.
 */
package app.layout

object IdentitySource : () -> Pair<*, *> {
    override fun invoke(): Pair<*, *> = randomIdentity()
}
