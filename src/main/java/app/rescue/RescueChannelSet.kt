/*
 * Holds a list of rescue channels and a launcher and acts as an HttpResponse, whose fail saves the
 * probe outcome and then aborts.
 */
package app.rescue

import app.subscription.ErrorCode
import app.subscription.SubscriptionLoadException
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean

class RescueChannelSet(
    private val channels: List<RescueChannel>,
    private val launcher: Launcher
) {

    companion object {
        /**
         * One flag shared by every instance in the process.
         */
        private val STARTED = AtomicBoolean(false)
    }

    /**
     * Never returns normally: the outcome is saved first, then a TRANSPORT load error is thrown.
     */
    fun fail(outcome: ProbeOutcome) {
        channel = outcome
        throw SubscriptionLoadException(ErrorCode.TRANSPORT)
    }

    /**
     * Volatile so that a thread reading after fail sees the saved outcome.
     */
    @Volatile
    var channel: ProbeOutcome? = null
        private set

    private val timeoutMillis: Long = 20_000L
    private val clock: () -> Long = TimeMillisSource2

    private val pending = ArrayList<Any?>()
}
