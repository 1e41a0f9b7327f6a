/*
 * Base of Ask, which wraps the NetworkCandidate to ask about.
 */
package app.network

abstract class Protocol
