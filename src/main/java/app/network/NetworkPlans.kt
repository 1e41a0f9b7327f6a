/*
 * Builds network switch decisions and a stored switch plan from a profile's cores. collectEntries
 * turns the enabled cores into entries, each with a rank from a caller-supplied lookup.
 * resolveSwitch and writePlan both pick a target by the lowest positive rank and fall back to the
 * first eligible entry. writePlan resolves the profile, rank source, policy state and localized
 * strings, then rewrites the plan file only when the new plan differs from the stored one.
 * deletePlanFile and writePlan share the plan file path and both guard it with this object's
 * monitor.
 */
package app.network

import android.content.Context
import android.util.Log
import app.dodo.dalnetro.home.Profile
import app.dodo.dalnetro.home.ProfileList
import app.dodo.dalnetro.home.ProfileLoader
import app.dodo.dalnetro.settings.AppSettings
import cores.InstalledCores
import data.ProfileRepository
import ranking.RankLookup
import ranking.RankSource
import usage.UsageDatabase
import util.Texts
import java.io.File

/**
 * Derives network switch decisions for a profile and keeps the stored network plan file in sync.
 */
object NetworkPlans {
  /**
   * Disabled cores are dropped, so they can never be chosen as targets. The order of
   * profiles.cores is kept, which decides the first-eligible fallback. A lookup that throws gives
   * a null rank instead of failing the whole list.
   */
  fun collectEntries(profiles: Profile, contentProvider: (String) -> Int?): List<CoreEntry> {
    return profiles.cores
      .filterNot { it.disabled }
      .map { profile ->
        val name = profile.link
        val scheme = profile.label
        val supportedNetwork = profile.network
        val rank = runCatching { contentProvider(name) }.getOrNull()
        CoreEntry(name, scheme, supportedNetwork, rank)
      }
  }

  fun resolveSwitch(
    profiles: Profile,
    link: String,
    currentNetwork: NetworkType?,
    loginState: SwitchPreference?,
    contentProvider: (String) -> Int?,
  ): SwitchDecision {
    // The current core is searched among all cores, including disabled ones. Entries exclude
    // disabled cores, so a disabled current core still ends at the currentEntry check with
    // NoSwitch.
    val current = profiles.cores.firstOrNull { it.link == link }
    if (current == null) return NoSwitch

    // Only a core bound to a network other than the current one can lead to a switch.
    if (current.network != null && currentNetwork != null && current.network != currentNetwork) {
      val entries = collectEntries(profiles, contentProvider)
      // The mode comes from the profile's switch config combined with the login-state preference.
      val preference =
        SwitchPolicies.resolve(profiles.switchConfig, loginState).state().mode

      val currentEntry = entries.firstOrNull { it.link == link }
        ?: return NoSwitch
      if (preference == GeoDataManager.OFF || currentNetwork == null) return NoSwitch
      // Eligible targets are the other entries that are unbound or bound to the current network.
      // For example, with eligible ranks 0, 5, 2 and null, rank 0 and null are skipped and the
      // rank-2 entry wins; if every rank is skipped, the first eligible entry is used.
      if (currentEntry.network == null || currentEntry.network == currentNetwork) return NoSwitch
      // Prefer the lowest positive rank, otherwise the first usable core.
      val target = entries
        .filter { it.link != currentEntry.link && (it.network == null || it.network == currentNetwork) }
        .mapNotNull { entry -> entry.rank?.takeIf { it > 0 && it < Int.MAX_VALUE }?.let { entry to it } }
        .minByOrNull { it.second }
        ?.first
        ?: entries.filter { it.link != currentEntry.link && (it.network == null || it.network == currentNetwork) }
          .firstOrNull()
        ?: return NoSwitch

      // AUTO switches without asking, ASK_DEFAULT_OFF asks with the flag set to true, and every
      // other non-OFF mode asks with the flag set to false.
      return when (preference) {
        GeoDataManager.AUTO -> AutoSwitch(target)
        GeoDataManager.ASK_DEFAULT_OFF -> AskSwitch(target, true)
        else -> AskSwitch(target, false)
      }
    }
    return NoSwitch
  }

  /**
   * Matches on the stored value; a null or unknown value gives null.
   */
  fun modeFromValue(value: String?): GeoDataManager? =
    GeoDataManager.entries.firstOrNull { it.value == value }

  fun actionFromValue(value: String?): SwitchAction? =
    SwitchAction.entries.firstOrNull { it.value == value }

  fun networkTypeFromValue(value: String?): NetworkType? =
    NetworkType.entries.firstOrNull { it.value == value }

  private val filename: String =
    "dodo-network-plan.json"

  /**
   * Holds the same monitor as the write block in writePlan, so a delete cannot interleave with a
   * rewrite; a failed delete is ignored.
   */
  @Synchronized
  fun deletePlanFile(context: Context) {
    runCatching { File(context.filesDir, filename).delete() }
  }

  fun writePlan(context: Context, profileName: String?, profiles: ProfileList?, contentProvider: RankSource?) {
    val nativeSuid = InstalledCores(context, 0).list()
    // With no list supplied, the repository is refreshed before loading, and a failed refresh is
    // ignored.
    if (profiles == null) {
      runCatching { ProfileRepository.getInstance(context).refresh() }
    }
    val resolvedProfiles = profiles ?: ProfileLoader.load(context, nativeSuid)
    // Takes the first profile that owns a core with this link. A null profileName matches nothing,
    // so the plan file is deleted.
    val profile = resolvedProfiles.profiles.firstOrNull {
      it.cores.any { core -> core.link == profileName }
    }
    if (profile == null) { deletePlanFile(context); return }
    // With no rank source supplied, ranks come from the opened usage database; if opening fails,
    // RankDefaults.none is used.
    val provider: RankSource = contentProvider ?: run {
      val database = runCatching { UsageDatabase.getInstance(context).also { it.open() } }.getOrNull()
      if (database == null) RankDefaults.none else CachedRanks(HashMap(), nativeSuid, database, 0)
    }
    val entries = collectEntries(profile, RankLookup(3, provider, profile))
    // A disabled named core is missing from entries, so the plan file is deleted.
    val entry = entries.firstOrNull { it.link == profileName }
      ?: run { deletePlanFile(context); return }
    val key = runCatching { ProfileRepository.getInstance(context).preferences.find(profile.id) }.getOrNull()
    val state = SwitchPolicies.resolve(profile.switchConfig, key).state()
    // Falls back to "en" when the settings cannot be loaded.
    val lang = runCatching { AppSettings.load(context).language }
      .getOrDefault("en")
    val strings = PlanStrings(
      "DoDo",
      mapOf(
        NetworkType.WIFI to Translations.text(lang, "networkSwitchedOnWifi"),
        NetworkType.MOBILE to Translations.text(lang, "networkSwitchedOnMobile"),
      ),
      mapOf(
        NetworkType.WIFI to Translations.text(lang, "networkAskOnWifi"),
        NetworkType.MOBILE to Translations.text(lang, "networkAskOnMobile"),
      ),
      Translations.text(lang, "networkAskAction"),
      Translations.text(lang, "networkAskLater"),
    )
    val now = System.currentTimeMillis()
    val activeName = Texts.planName(entry.link)
    val network = entry.network
    val cores = arrayListOf(PlanCore(activeName, entry.label, network))
    val networks = LinkedHashMap<NetworkType, String>()
    // When the mode is OFF or the active core has no network, the plan holds only the active core
    // and an empty network map.
    if (state.mode != GeoDataManager.OFF && network != null) {
      networks[network] = cores[0].name
      // The fallback core is picked for the network the active core is not bound to.
      val otherNetwork = if (network == NetworkType.WIFI) NetworkType.MOBILE else NetworkType.WIFI
      // For example, an active core bound to WIFI gets a fallback from the other cores that are
      // bound to MOBILE or unbound. The lowest positive rank wins, otherwise the first candidate.
      val candidates = entries.filter {
        it.link != entry.link && (it.network == null || it.network == otherNetwork)
      }
      val target = candidates
        .mapNotNull { candidate -> candidate.rank?.takeIf { it > 0 && it < Int.MAX_VALUE }?.let { candidate to it } }
        .minByOrNull { it.second }
        ?.first
        ?: candidates.firstOrNull()
      // With no candidate, only the active core's network is mapped.
      if (target != null) {
        val targetName = Texts.planName(target.link)
        cores.add(PlanCore(targetName, target.label, target.network))
        networks[otherNetwork] = targetName
      }
    }

    val plan = NetworkPlan(
      state.mode,
      state.level,
      cores[0].name,
      cores,
      networks,
      strings,
      now,
    )
    synchronized(this) {
      // The stored plan is read only if it is a regular file of at most 256 KiB; a read or parse
      // failure gives null, which forces a rewrite.
      val existing = runCatching {
        val file = File(context.filesDir, filename); if (file.isFile && file.length() <= 256 * 1024L) Texts.parsePlan(
          file.readText()
        ) else null
      }.getOrNull()
      // An equal plan leaves the file untouched.
      if (existing?.sameAs(plan) == true) return
      // Write to a temporary file first and move it into place.
      runCatching {
        val target = File(context.filesDir, filename)
        // The temp file sits in the same directory as the target, so renameTo moves it within that
        // directory. If the rename fails, the temp file is removed and writePlan returns without
        // logging. Exceptions are logged by class name only.
        val temp = File(target.parentFile, "${target.name}.tmp")
        temp.writeText(plan.toJson().toString())
        if (!temp.renameTo(target)) {
          temp.delete()
          return
        }
      }.onFailure { Log.w("DodoNetworkPlan", "plan not written: ${it.javaClass.simpleName}") }
    }
  }
}
