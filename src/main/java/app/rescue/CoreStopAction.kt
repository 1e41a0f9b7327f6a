/*
 * Casts its argument to XrayCore and calls enableDnsBootstrap only when stop is true; it always
 * returns Unit.
 */
package app.rescue

import app.json.XrayCore

class CoreStopAction(private val stop: Boolean) : (Any?) -> Any? {

    override fun invoke(target: Any?): Any? {
        val core = target as XrayCore
        if (stop) core.enableDnsBootstrap()
        return Unit
    }
}
