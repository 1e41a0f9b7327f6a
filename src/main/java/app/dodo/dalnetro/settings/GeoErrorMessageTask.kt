/*
 * Posted by GeoRefreshTask when the auto-update setting could not be applied: kind 1 puts the
 * connection check table's "setting_save_failed" text (Russian when isRussian) into the message
 * state the geodata screen shows.
 */
package app.dodo.dalnetro.settings

import androidx.compose.runtime.MutableState
import app.dodo.dalnetro.geo.ConnectionCheckStrings

class GeoErrorMessageTask(val isRussian: Boolean, val message: MutableState<Any?>, val kind: Int) : () -> Unit {
    override fun invoke() {
        val table = if (isRussian) ConnectionCheckStrings.RUSSIAN else ConnectionCheckStrings.ENGLISH
        message.value = table["setting_save_failed"]
    }
}
