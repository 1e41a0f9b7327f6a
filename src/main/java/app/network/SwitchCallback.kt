/*
 * The end of a network switch started by NetworkTask kind 0: whatever the outcome, the
 * broadcast's PendingResult is finished (once, through the shared ReceiverFinisher). Written from
 * its caller; kind 0 is the only kind it is made with.
 */
package app.network

class SwitchCallback(private val kind: Int, private val finisher: ReceiverFinisher) : (Boolean) -> Unit {
    override fun invoke(switched: Boolean) {
        finisher.finish()
    }
}
