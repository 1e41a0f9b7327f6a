/*
 * A function value that returns the sum of its two Int arguments.
 */
package app.dodo.dalnetro.home

val ScanOptions: (Int, Int) -> Int = Int::plus
