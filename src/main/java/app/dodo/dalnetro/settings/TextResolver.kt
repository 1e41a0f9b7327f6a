/*
 * Adapts formatPlaceholders to a two-argument function by binding the stored Context.
 */
package app.dodo.dalnetro.settings

import android.content.Context

class TextResolver(private val context: Context) : (String, Map<String, Any>) -> String {
    override fun invoke(label: String, values: Map<String, Any>): String {
        return formatPlaceholders(context, label, values)
    }
}
