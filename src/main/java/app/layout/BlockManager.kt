/*
 * Pushes the user's subscription profiles into two stores. The provider store (settings) receives
 * ProviderInfo lists built by toSubscriptionInfos, and the provider cache (remoteSync) receives
 * ProviderEntry lists built by toProviderEntries. The volatile initialized and syncing flags gate
 * this work across threads, and follow-up tasks run one at a time on a shared single-thread
 * executor. Failures are reported through NetworkHelper.fail instead of being thrown.
 */
package app.layout

import android.content.Context
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import app.log.NetworkHelper
import app.subscription.SubscriptionProfile
import app.subscription.SubscriptionProfiles

/** Process-wide block-filter lifecycle for the production application context. */
class BlockManager(
  val context: Context,
  // The analytics snapshot store (DoDo analytics on the privacy page)
  val changeStore: ChangeStore,
  // The provider binding store (ProviderStore, of another version, left out), keychain and block
  // store (in no file); the block rules are ProviderRepository's Cache (blockRules).
  /*
  val settings: ProviderStore,
  val keychain: KeychainStore,
  val blockStore: BlockStore,
  */
  val remoteSync: CacheStore,
) {
  // The provider content store under the name the story viewer reads it by.
  val cacheStore: CacheStore get() = remoteSync

  // The provider block list (filesDir/provider-blocks-v1.json) the cards and the home match.
  val blockRules: Cache get() = ProviderRepository.getCache(context)

  /** Fetch the subscription's provider content on the executor when none is stored. */
  fun refresh(subscriptionId: String?) {
    if (subscriptionId == null || remoteSync.entryFor(subscriptionId) != null) return
    runOnExecutor { remoteSync.putEntry(subscriptionId) }
  }

  @Volatile var initialized = false
  @Volatile var syncing = false

  /** Publish the stored subscription profiles to the provider cache, once. */
  fun runOnExecutor() {
    if (syncing) return
    // The flag is set before publishing, so while it stays set later calls return at once, even
    // when the save failed.
    syncing = true
    runCatching {
      remoteSync.subscriptions().forEach { remoteSync.putEntry(it.id) }
    }.onFailure { NetworkHelper.asFailure(it) }
  }

  /** Pass the given subscriptions to the provider store when it is enabled and this
   *  manager is initialized. With [initialize], the store is first marked as seeded. */
  /*
  fun updateSubscriptions(enabled: List<SubscriptionProfile>, initialize: Boolean) {
    // Nothing is written while the store is disabled or before initialization.
    if (!settings.enabled || !initialized) return
    runCatching {
      if (initialize) {
        val infos = toSubscriptionInfos(enabled)
        // The seeded flag flips only once, and listSynced is cleared at that same moment.
        if (!settings.listSeeded) {
          settings.listSeeded = true
          settings.listSynced = false
        }
        settings.saveList(infos)
      } else settings.saveList(toSubscriptionInfos(enabled))
    }.onFailure { NetworkHelper.asFailure(it) }
  }

  /** Immediately seed the provider cache and, when initialized, schedule follow-up work
   *  on the executor. */
  fun applyProviders(enabled: List<SubscriptionProfile>, dueOnly: Boolean) {
    syncing = true
    // The cache write runs on the caller's thread; only the follow-up goes to the executor.
    runCatching { remoteSync.saveList(enabled.toProviderEntries()) }
      .onFailure { NetworkHelper.asFailure(it) }
    if (initialized) runOnExecutor { if (dueOnly) runOnExecutor() }
  }
  */

  companion object {
    /**
     * One thread serves all BlockManager instances, so queued tasks run one after another in
     * submission order.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable -> Thread(runnable) }
    @Volatile var instance: BlockManager? = null

    // The one BlockManager of the app (PublicContentClient.getService builds it once).
    @JvmStatic fun getInstance(context: Context): BlockManager = PublicContentClient.getService(context)

    @JvmStatic fun get(context: Context): BlockManager = getInstance(context)

    // The holder of the block rules: ProviderRepository.getOrCreate gives its Cache.
    @JvmField internal val lock = ProviderRepository

    @JvmStatic fun post(task: Runnable) = executor.execute(task)

    @JvmStatic fun runAsync(task: Runnable) = executor.execute(task)

    @JvmStatic fun runInBackground(task: Runnable) = executor.execute(task)

    // The provider store's and push sync's entries of another version (ProviderLink is in no file,
    // ProviderEntry has other fields); the push sync matches the profiles (ProviderPushSupport):
    /*
    fun toSubscriptionInfos(enabled: List<SubscriptionProfile>): ArrayList<ProviderInfo> =
      ArrayList<ProviderInfo>(enabled.size).apply {
        enabled.forEach { profile ->
          // The binding hint only applies when it was recorded for this subscription URL.
          val bindingHint = profile.providerBindingHint
          // Example: a hint whose third value is "a", on a URL whose extracted provider id is "b",
          // gives no link; a built link's middle field is always 0.
          val providerLink =
            if (bindingHint != null &&
              bindingHint.third == SubscriptionProfiles.extractProviderId(profile.subscriptionUrl)
            ) ProviderLink(bindingHint.first, 0, bindingHint.second) else null
          add(
            ProviderInfo(
              name = profile.serviceName,
              displayName = profile.deviceName,
              version = profile.providerDirectives.size,
              link = providerLink,
            ),
          )
        }
      }

    fun List<SubscriptionProfile>.toProviderEntries(): ArrayList<ProviderEntry> =
      ArrayList<ProviderEntry>(size).apply {
        // Each entry is labelled by the service name, or by the third name part cast to String
        // when that is missing; the provider link's first and second values become providerLink
        // and name.
        this@toProviderEntries.forEach { profile ->
          val localLabel = profile.serviceName ?: (profile.nameParts.third as String)
          val providerLink = profile.providerLink
          add(
            ProviderEntry(
              id = profile.id,
              displayName = localLabel,
              subscription = profile.subscriptionUrl,
              providerLink = providerLink?.first,
              name = providerLink?.second,
            ),
          )
        }
      }

    */

    @JvmStatic fun runOnExecutor(task: () -> Any?) {
      executor.execute { task() }
    }
  }
}
