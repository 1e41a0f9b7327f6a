/*
 * Stores a network-switch plan and decides, for the running entry under a given network kind,
 * whether to stay idle, switch or ask. resolve looks up entries and targets and returns an
 * IdleState, a SwitchToEntry or an AskPlan. formatText turns that result into prompt text taken
 * from texts. toJson writes the whole plan, with a fixed schema number, to a JSONObject.
 * isSamePlan compares two plans while ignoring when they were created.
 */
package app.network

import app.network.NetworkType as BatchOptions

import app.geo.install.ComposeUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class NetworkSwitchPlan(
    val mode: GeoDataManager,
    val delayMinutes: Int,
    /** 当前正在用的小分组 linkKey。 */
    val current: String,
    val entries: ArrayList<SwitchEntry>,
    val targets: LinkedHashMap<BatchOptions, String>,
    val texts: SwitchTexts,
    val createdAt: Long,
) {
    /**
     * 评估正在跑的 [running]（linkKey）在网型 [network] 下该怎么办。
     * 判定：[running] 的小分组网别 ≠ [network]，且存在一条 linkKey≠[running] 的目标小分组。
     */
    fun resolve(running: String, network: BatchOptions): ComposeUtils {
        // OFF returns before any lookup, so a disabled plan never inspects entries or targets.
        val off = GeoDataManager.OFF
        if (mode == off) return IdleState.INSTANCE
        // An unknown running linkKey, or an entry without a kind, yields IdleState rather than a
        // guessed switch.
        val runningEntry = entryFor(running) ?: return IdleState.INSTANCE
        val runningKind = runningEntry.kind ?: return IdleState.INSTANCE // 识别不出就别折腾
        if (runningKind == network) return IdleState.INSTANCE
        // Only a network that has a configured target can trigger a switch; a missing target means
        // staying put.
        val targetKey = targets[network] ?: return IdleState.INSTANCE
        if (targetKey == running) return IdleState.INSTANCE // 安全：目标就是在跑的，免切
        // The target key must also exist in entries, because the result carries the full entry and
        // not just its key.
        val target = entryFor(targetKey) ?: return IdleState.INSTANCE
        // Example: the running entry has kind A, network is B, and targets[B] = "k2" is found in
        // entries. ON gives SwitchToEntry(k2, true) and ASK gives AskPlan(k2, running entry). Any
        // other non-OFF mode gives SwitchToEntry(k2, false), which formatText renders as null.
        return when (mode) {
            GeoDataManager.ON -> SwitchToEntry(target, true)
            GeoDataManager.ASK -> AskPlan(target, runningEntry)
            else -> SwitchToEntry(target, false)
        }
    }

    /**
     * Linear scan that returns the first entry with this linkKey, so with a duplicate key the
     * earlier entry wins; it returns null when nothing matches.
     */
    fun entryFor(key: String): SwitchEntry? = entries.firstOrNull { it.linkKey == key }

    /** 是否等同于另一份计划（不比较 createdAt）。 */
    fun isSamePlan(other: NetworkSwitchPlan): Boolean =
        mode == other.mode && delayMinutes == other.delayMinutes &&
            current == other.current && entries == other.entries &&
            targets == other.targets && texts == other.texts

    /**
     * Returns null for IdleState, for a switch without notify, and when texts has no string for
     * network. The string is chosen by the network argument, not by the target entry's kind.
     */
    fun formatText(state: ComposeUtils, network: BatchOptions): String? = when (state) {
        is IdleState -> null
        is SwitchToEntry -> if (state.notify)
            texts.switched[network]?.replace("@name", state.entry.name)
        else null
        is AskPlan -> texts.ask[network]
            ?.replace("@old", state.from.name)?.replace("@name", state.entry.name)
        else -> null
    }

    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        val entArr = JSONArray()
        for (e in entries) {
            // A null kind is written as JSONObject.NULL, so every entry object still carries a
            // kind key.
            entArr.put(
                JSONObject().put("linkKey", e.linkKey).put("name", e.name)
                    .put("kind", e.kind?.raw ?: JSONObject.NULL)
            )
        }
        val targetsObj = JSONObject()
        // Enum keys are written by their raw value, as are the keys of both text maps below.
        for ((k, v) in targets) targetsObj.put(k.raw, v)
        val rootTexts = JSONObject().put("title", texts.title)
        val swObj = JSONObject(); for ((k, v) in texts.switched) swObj.put(k.raw, v)
        val askObj = JSONObject(); for ((k, v) in texts.ask) askObj.put(k.raw, v)
        val txtObj = rootTexts.put("switched", swObj).put("ask", askObj)
            .put("askAction", texts.askAction).put("askLater", texts.askLater)
        // schema is always 1. createdAt is written here even though isSamePlan ignores it.
        return JSONObject()
            .put("schema", 1)
            .put("mode", mode.raw)
            .put("delayMinutes", delayMinutes)
            .put("current", current)
            .put("entries", entArr)
            .put("targets", targetsObj)
            .put("texts", txtObj)
            .put("createdAt", createdAt)
    }

    /**
     * HEX32_PATTERN matches exactly 32 characters from 0-9 and a-f, so uppercase hex or a 31- or
     * 33-character string does not match.
     */
    companion object {
        /** 32 位小写十六进制。 */
        @JvmField
        val HEX32_PATTERN = Regex("^[0-9a-f]{32}$")

        /**
         * The key a plan names a server by: the link fingerprint of keys.DodoUtils.linkFingerprint,
         * the first 32 lowercase hex digits of SHA-256 over "dodo-link/v1\n" and the share link.
         * The callers (StreamUtils.start, MainActivity) match the plan's keys against the stored servers.
         */
        @JvmStatic
        fun linkKeyOf(link: String): String =
            ProxyLinks.sha256("dodo-link/v1\n" + link).joinToString("") { "%02x".format(it.toInt() and 0xff) }.take(32)
    }
}
