/*
 * A shared function object that ignores its argument and always returns null.
 */
package app.dodo.dalnetro.settings

object NullResultLambda : (Any?) -> Any? {
    override fun invoke(p0: Any?) = null
}
