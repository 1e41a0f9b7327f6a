/*
 * A source of the current time in epoch milliseconds (LogoCache's clock, MillisClock.instance).
 */
package app.layout

fun interface Clock {
    fun now(): Long
}
