/*
 * Orders strings so that embedded numbers compare by value, putting "item2" before "item10". Which
 * chunks form tokens depends entirely on the regex supplied, and text it does not match is
 * ignored.
 */
package app.dodo.dalnetro.home

import java.text.Collator

/**
 * Natural-order comparator: splits each string into the chunks matched by [regex]. Two chunks
 * that start with a digit compare numerically (leading zeros stripped, then by length, then
 * lexicographically); other chunks compare with [collator]. On a tie the string with fewer
 * chunks sorts first.
 */
class NaturalOrderComparator(
    val regex: Regex,
    val collator: Collator,
) : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        val ca = regex.findAll(a).map { it.value }.toList()
        val cb = regex.findAll(b).map { it.value }.toList()
        for (i in 0 until minOf(ca.size, cb.size)) {
            val x = ca[i]; val y = cb[i]; val r = if (x[0].isDigit() && y[0].isDigit()) {
                val sx = x.trimStart('0'); val sy = y.trimStart('0')
                // Leading zeros are stripped, so "007" equals "7" here; "9" sorts before "10"
                // because its length is shorter.
                if (sx.length != sy.length) sx.length.compareTo(sy.length) else sx.compareTo(sy)
            } else collator.compare(x, y)
            if (r != 0) return r
        }
        return ca.size.compareTo(cb.size)
    }
}
