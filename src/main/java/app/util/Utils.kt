/*
 * Reads the network-switch plan file (dodo-network-plan.json) that NetworkSwitchPlan.toJson
 * writes. The parser stands in keys/DodoUtils.kt as parseSwitchPlan (that file is not built);
 * NetworkPlanScheduler calls it under this name.
 */
package app.util

import app.network.GeoDataManager
import app.network.NetworkSwitchPlan
import app.network.NetworkType
import app.network.SwitchEntry
import app.network.SwitchTexts
import org.json.JSONObject

object Utils {
    @JvmStatic
    fun parseNetworkPlan(json: String): NetworkSwitchPlan? {
      if (json.length <= 262144) {
        var parsed: NetworkSwitchPlan?
        try {
          val root = JSONObject(json)
          if (root.optInt("schema") != 1) {
            return null
          }
          val mode = GeoDataManager.entries.firstOrNull { it.raw == root.optString("mode") } ?: return null
          val delayMinutes = root.optInt("delayMinutes", -1)
          if (delayMinutes < 0 || delayMinutes >= 21) {
            return null
          }
          val entriesJson = root.getJSONArray("entries")
          val entries = ArrayList<SwitchEntry>()
          (0 until entriesJson.length()).map { index ->
            val entryJson = entriesJson.getJSONObject(index)
            val linkKey = entryJson.getString("linkKey")
            if (!NetworkSwitchPlan.HEX32_PATTERN.matches(linkKey)) {
              return null
            }
            val name = entryJson.getString("name")
            val kind = NetworkType.entries.firstOrNull { it.raw == entryJson.optString("kind") }
            SwitchEntry(linkKey, name, kind)
          }.toCollection(entries)
          val targetsJson = root.getJSONObject("targets")
          val targets = LinkedHashMap<NetworkType, String>()
          for (type in NetworkType.entries) {
            var target: String? = targetsJson.optString(type.jsonKey())
            if (!NetworkSwitchPlan.HEX32_PATTERN.matches(target!!)) {
              target = null
            }
            if (target != null) {
              targets[type] = target
            }
          }
          val textsJson = root.getJSONObject("texts")
          val title = textsJson.getString("title")
          val switchedTexts = parseTextMap(textsJson.getJSONObject("switched"))
          val otherTexts = parseTextMap(textsJson.getJSONObject(""))
          val askAction = textsJson.getString("askAction")
          val askLater = textsJson.optString("askLater")
          val texts = SwitchTexts(title, switchedTexts, otherTexts, askAction, askLater)
          val current = root.getString("current")
          val createdAt = root.optLong("createdAt")
          val plan = NetworkSwitchPlan(mode, delayMinutes, current, entries, targets, texts, createdAt)
          parsed = plan
          if (plan.entryFor(current) == null) {
            parsed = null
          }
        } catch (exception: Throwable) {
          parsed = null
        }
        return parsed
      }
      return null
    }

    fun parseTextMap(obj: JSONObject): Map<NetworkType, String> {
      val list = ArrayList<Pair<NetworkType, String>>()
      for (type in NetworkType.entries) {
        var text: String? = obj.optString(type.jsonKey())
        val length = text!!.length
        var pair: Pair<NetworkType, String>? = null
        if (length <= 0) text = null
        if (text != null) pair = Pair(type, text)
        if (pair != null) list.add(pair)
      }
      return list.toMap()
    }
}
