package app.json

import org.json.JSONObject

/**
 * What XrayProfileOpener.openProfile returns: the core that accepted the profile (loaded, not yet
 * started), the profile it accepted and one note per repair made to it.
 */
class OpenedProfile(val core: XrayCore, val config: JSONObject, val notes: List<String>)
