/*
 * Writes a value as JSON text: maps as objects in their iteration order, lists and arrays as
 * arrays, strings quoted, numbers and booleans as they are, anything else as null. PingSettings
 * stores its settings map with it.
 */
package app.subscription

import org.json.JSONObject

object ValueEncoder {
    @JvmStatic
    fun appendValue(builder: StringBuilder, value: Any?) {
        when (value) {
            is String -> builder.append(JSONObject.quote(value))
            is Number, is Boolean -> builder.append(value.toString())
            is Map<*, *> -> {
                builder.append('{')
                value.entries.forEachIndexed { i, (key, item) ->
                    if (i > 0) builder.append(',')
                    builder.append(JSONObject.quote(key.toString())).append(':')
                    appendValue(builder, item)
                }
                builder.append('}')
            }
            is Iterable<*> -> {
                builder.append('[')
                value.forEachIndexed { i, item -> if (i > 0) builder.append(','); appendValue(builder, item) }
                builder.append(']')
            }
            is Array<*> -> appendValue(builder, value.asList())
            else -> builder.append("null")
        }
    }
}
