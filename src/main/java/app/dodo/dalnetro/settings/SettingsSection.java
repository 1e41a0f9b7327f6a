/*
 * Lists the settings sections. Each constant's ordinal follows declaration order, as the trailing
 * numbers show, so inserting or moving a constant shifts the ordinal of every constant after it.
 */
package app.dodo.dalnetro.settings;

public enum SettingsSection {
    ROUTING, // 0
    SPLIT_TUNNEL, // 1
    CONNECTION_CHECK, // 2
    PING, // 3
    NETWORK, // 4
    GEODATA, // 5
    LANGUAGE, // 6
    FAQ, // 7
    ABOUT, // 8
    COMMUNITY, // 9
    PRIVACY, // 10
    RESET, // 11
    LOGS, // 12
    ADVANCED, // 13
    KILL_SWITCH, // 14
    LAN_SHARING, // 15
    SYSTEM_PERMISSION, // 16
}
