/*
 * Serves as a holder whose values field takes a different type depending on the constructor used.
 * add, contains and remove treat values as a LongArray whose first size slots are live, forming a
 * duplicate-free list. size is a count for the long list but just a stored number for the other
 * forms. (The Compose animation keyframes, with the kind constructor and addKeyframe, and the
 * ValueHolder and SearchEntry holders are library bodies and are taken out.)
 */
package dns

import app.diagnostics.ErrorDomain as DiagnosticsFields
import app.diagnostics.InvalidInputException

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

    // The diagnostics form's domain and code, which DiagnosticEvent reads off its DnsFailure details
    val dns: DiagnosticsFields get() = values as DiagnosticsFields
    val code: Int get() = size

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
