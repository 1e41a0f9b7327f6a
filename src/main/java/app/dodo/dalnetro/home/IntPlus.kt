/*
 * Adds two Ints as a function object; overflow wraps, so Int.MAX_VALUE plus 1 gives Int.MIN_VALUE.
 */
package app.dodo.dalnetro.home

internal object IntPlus : (Int, Int) -> Int {
    override fun invoke(p1: Int, p2: Int): Int {
        return p2 + p1
    }
}
