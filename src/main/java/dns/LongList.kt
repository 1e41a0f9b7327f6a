/*
 * Serves as a holder whose values field takes a different type depending on the constructor used.
 * add, contains and remove treat values as a LongArray whose first size slots are live, forming a
 * duplicate-free list. addKeyframe instead needs the map created by the kind constructor. size is
 * a count for the long list but just a stored number for the other forms.
 */
package dns

import androidx.compose.animation.core.B_2
import androidx.compose.animation.core.Q_2
import app.diagnostics.DiagnosticsFields
import app.diagnostics.InvalidInputException
import app.text.search.SearchEntry
import model.ValueHolder
import java.util.Collections

class LongList {
    @JvmField var size = 0
    @JvmField var values: Any? = null

    constructor(size: Int, values: Any?) {
        this.size = size
        this.values = values
    }

    /**
     * Both fields are assigned before the check, and a size outside 1..32 throws with the
     * diagnostics_fields key.
     */
    constructor(fields: DiagnosticsFields, size: Int) {
        this.values = fields
        this.size = size
        if (size < 1 || size > 32) throw InvalidInputException("diagnostics_fields")
    }

    constructor(holder: ValueHolder, size: Int) {
        this.values = holder
        this.size = size
    }

    constructor(size: Int, entry: SearchEntry) {
        this.size = size
        values = arrayOf(entry)
    }

    // Вид 5 — список из одного null, иначе — пустая карта и значение 300.
    constructor(kind: Int) {
        when (kind) {
            5 -> {
                size = 1
                values = Collections.singletonList(null)
            }
            else -> {
                size = 300
                values = androidx.collection.B_2()
            }
        }
    }

    /**
     * Leaves size 0 and values null, so a LongArray must be assigned to values before add is used.
     */
    constructor()

    fun add(value: Long) {
        // Duplicates are ignored, which keeps each value present at most once.
        if (contains(value)) return
        var array = values as LongArray
        if (size >= array.size) {
            // Growth doubles the array but is at least one slot larger: size 4 in length 4 gives
            // length 8, and length 0 gives length 1.
            array = array.copyOf(maxOf(size + 1, array.size * 2))
            values = array
        }
        array[size++] = value
    }

    fun addKeyframe(value: Float?, timeMillis: Int): Q_2 {
        // Stores the new entry under timeMillis and returns it so the caller can keep working with
        // it.
        val entry = Q_2(value, B_2.c)
        (values as androidx.collection.B_2).g(timeMillis, entry)
        return entry
    }

    fun contains(value: Long): Boolean {
        for (index in 0 until size) if ((values as LongArray)[index] == value) return true
        return false
    }

    fun remove(value: Long) {
        for (index in 0 until size) {
            if (value == (values as LongArray)[index]) {
                val last = size - 1
                var position = index
                // Shifts every later element left by one, so order is kept, and the freed last
                // slot is left as it was but falls outside size.
                while (position < last) {
                    val array = values as LongArray
                    array[position] = array[position + 1]
                    position++
                }
                size--
                return
            }
        }
    }
}
