/*
 * The screens of the app. MainActivity holds the current one; the root composable (HomeContent2)
 * draws the screen by its ordinal, and MainActions2 variant 9 gives each screen's parent for back
 * navigation. The ordinals are the numbers the root's `when` uses, so a constant must not move.
 * HOME and SETTINGS are the two tabs of the home body; the others are screens of their own.
 */
package app.dodo.dalnetro;

public enum HomeRoute {
    HOME, // 0
    SETTINGS, // 1
    ADVANCED, // 2
    NETWORK, // 3
    LANGUAGE, // 4
    PRIVACY, // 5
    SERVER, // 6
    HISTORY, // 7
    GEO, // 8
    LOGS, // 9
    PING, // 10
    SUBSCRIPTIONS, // 11
    SUBSCRIPTION_INFO, // 12
    TOOLS, // 13
    EXPORT, // 14
    INBOX, // 15
    VPN, // 16
    DETAILS, // 17
    EVENTS, // 18
    LAN_SHARING, // 19
    SPLIT_TUNNEL, // 20
    ROUTING, // 21
    ABOUT, // 22
    BRANDING, // 23
}
