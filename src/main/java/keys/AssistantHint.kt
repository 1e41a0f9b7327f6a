/*
 * The assistant's hint events (Expired, Expiring, ServerDown, ConnectFailed, Notice,
 * ServiceServerId): each names itself with describe(), which AssistantController stores as the
 * last seen hint.
 */
package keys

abstract class AssistantHint {
    abstract fun describe(): String
}

/** The hint classes name their base DodoUtils. */
typealias DodoUtils = AssistantHint
