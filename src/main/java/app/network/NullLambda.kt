/*
 * Verifies that both arguments are strings and always returns null.
 */
package app.network

object NullLambda : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // A non-String argument throws ClassCastException before null is returned.
        p1 as String
        p2 as String
        return null
    }
}
