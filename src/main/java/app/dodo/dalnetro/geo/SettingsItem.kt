/*
 * The last step of XrayConfigNormalizer.applyGeoData: every geosite:/geoip: entry the routing
 * rules still name must be a category of the catalog's data sets.
 */
package app.dodo.dalnetro.geo

import org.json.JSONArray
import org.json.JSONObject
import xray.GeoDataSet
import java.util.Locale

object SettingsItem {
    fun applyGeoRules(config: JSONObject, geosite: GeoDataSet, geoip: GeoDataSet) {
        val rules = (config.opt("routing") as? JSONObject)?.opt("rules") as? JSONArray ?: return
        for (i in 0 until rules.length()) {
            val rule = rules.opt(i) as? JSONObject ?: continue
            for (key in rule.keys()) {
                val values = rule.opt(key) as? JSONArray ?: continue
                for (j in 0 until values.length()) {
                    val entry = (values.opt(j) as? String)?.lowercase(Locale.ROOT) ?: continue
                    val (set, code) = when {
                        entry.startsWith("geosite:") -> geosite to entry.removePrefix("geosite:")
                        entry.startsWith("geoip:") -> geoip to entry.removePrefix("geoip:").removePrefix("!")
                        else -> continue
                    }
                    require(code.substringBefore('@') in set.categories) { "Required GeoData category is unavailable" }
                }
            }
        }
    }
}
