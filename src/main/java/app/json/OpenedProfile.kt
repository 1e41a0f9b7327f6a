package app.json

import org.json.JSONObject

/**
 * What XrayProfileOpener.openProfile returns: the core that accepted the profile (loaded, not yet
 * started), the profile it accepted and one note per repair made to it.
 */
class OpenedProfile(val core: XrayCore, val config: JSONObject, val notes: List<String>) {
    /** NewCoreManager.start takes the core and its notes apart as (core, notes). */
    operator fun component1() = core
    operator fun component2() = notes
}
