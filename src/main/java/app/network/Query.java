/*
 * Base of the network-switch queries DisabledState and SwitchToCandidate, each of which defines its
 * own equality.
 */
package app.network;

public abstract class Query {
}
