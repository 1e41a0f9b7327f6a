/*
 * Wraps a NetworkCandidate as a Protocol subclass, so equality depends only on that candidate.
 */
package app.network

data class Ask(val candidate: NetworkCandidate) : Protocol()
