/*
 * Wraps System.currentTimeMillis as a singleton () -> Long function value.
 */
package app.vpn

internal object CurrentTimeMillisRef : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
