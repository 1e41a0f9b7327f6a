/*
 * The buttons of an "actions" block. LayoutClickHandler dispatches on the ordinal: 0 refreshes the
 * subscription, 1 pings it, 2 selects the best server, and every later one opens a route (RENEW:
 * the layout's renew link).
 */
package app.layout

enum class ActionKind {
    REFRESH,
    PING,
    AUTO_SELECT,
    RENEW,
    ;

    /** The name the layout document gives this action: the constant's name in lower case. */
    val key: String get() = name.lowercase()
}
