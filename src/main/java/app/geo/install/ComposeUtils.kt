/*
 * Base type of the network-switch plan results (IdleState, SwitchToEntry, AskPlan), which the
 * release shrinker merged with JSON value helpers: appendJson writes a value as JSON text,
 * deepCopyJson copies nested maps and lists, stringifyValue gives the text form of a JSON scalar.
 */
package app.geo.install

import encoding.JsonWriter

abstract class ComposeUtils {
    companion object {
        @JvmStatic
        fun appendJson(out: StringBuilder, value: Any?) = JsonWriter.write(out, value)

        @JvmStatic
        fun deepCopyJson(value: Any?): Any? = when (value) {
            is Map<*, *> -> LinkedHashMap<String, Any?>().also { copy ->
                for ((key, item) in value) copy[key.toString()] = deepCopyJson(item)
            }
            is List<*> -> value.mapTo(ArrayList()) { deepCopyJson(it) }
            else -> value
        }

        @JvmStatic
        fun stringifyValue(value: Any?): String = when (value) {
            is String -> value
            is Double -> if (value == Math.rint(value) && Math.abs(value) < 1e15) value.toLong().toString() else value.toString()
            is Map<*, *>, is List<*> -> buildString { JsonWriter.write(this, value) }
            else -> value.toString()
        }
    }
}
