/*
 * ConnectionChecker and ProbeResult name the state of a check SubscriptionResult; it is
 * ConnectionCheckState (IDLE, RUNNING, SUCCESS, WARNING, FAILED).
 */
package app.dodo.dalnetro.geo

typealias SubscriptionResult = ConnectionCheckState

/** The top-level form WireReader calls. */
fun throwInvalidData(): Nothing = GeoDataParser.throwInvalidData()
