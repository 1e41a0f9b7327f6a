/*
 * Builds a SubscriptionRepository for a Context in one pass: preferences, three MultiProvider
 * instances, app version and OS info, server store, routing policy, and batch options wired to a
 * SubscriptionInfo, plus a cache and optional analytics. The factory holds no state between calls.
 */
package app.subscription

import actions.InitialValueProvider
import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import app.batch.BatchOptions
import connect.ServerConnector
import app.directory.BackendDirectory
import app.directory.FallbackFetcher
import app.directory.HttpFetcher
import app.dodo.fcm.FcmMessageHelper
import app.layout.ActionHandler
import app.layout.BlockManager
import app.layout.ProviderRepository
import app.layout.ServerMemoryRepository
import app.layout.SubscriptionCallbacks
import app.provider.MultiProvider
import app.routing.SmartRouting
import app.routing.SubscriptionRouter
import app.storage.FlutterPrefs
import dodo.support.ServiceHolder
import subscription.SubscriptionInfo

class ProviderFactory {

	@Suppress("DEPRECATION")
	fun createProvider(context: Context): SubscriptionRepository {
		val prefs = FlutterPrefs(context, 0)
		val shared = MultiProvider(context, 13)

		// If the lookup fails, packageInfo stays null and version name and code fall back to empty
		// strings instead of throwing.
		val packageInfo: PackageInfo? = runCatching {
			context.packageManager.getPackageInfo(context.packageName, 0)
		}.getOrNull()
		val versionCode = if (packageInfo != null) {
			// longVersionCode exists from API 28; older releases read the deprecated int
			// versionCode, which the @Suppress on this method covers.
			if (Build.VERSION.SDK_INT >= 28) {
				packageInfo.longVersionCode.toString()
			} else {
				packageInfo.versionCode.toString()
			}
		} else {
			""
		}
		val versionName = packageInfo?.versionName ?: ""
		val androidVersion = Build.VERSION.RELEASE ?: ""
		val manufacturer = Build.MANUFACTURER
		val model = Build.MODEL
		val info = Base64Matcher(
			version = versionName,
			build = versionCode,
			os = androidVersion,
		)

		val building = MultiProvider(context, 12)
		val refusalParser = ConnectionCallback(building)

		val servers: SubscriptionRouter = ServerConnector.instance.getStore(context)
		val policy = SmartRouting(prefs)
		val guard = ServiceHolder(context, prefs)
		val appContext = context.applicationContext
		val idle = InitialValueProvider(11)
		val httpClient = HttpFetcher()
		val fallbackHttp = FallbackFetcher(httpClient, idle)
		val directory = BackendDirectory.lock.getInstance(appContext)
		val devices = FcmMessageHelper(prefs)
		val status = SubscriptionMoveCodec.signingKeys

		val network = SubscriptionInfo().apply {
			// A bound callable reference to directory.origins is stored, not the property's
			// current value.
			username = directory::origins
			password = fallbackHttp
			trafficUsed = devices
			trafficLimit = emptyList<NetworkHost>()
			upload = EpochClockRef
			download = status
			total = directory
		}

		val resources = ActionHandler(1, appContext)

		val limits = BatchOptions().apply {
			subscriptionInfo = network
			this.clock = idle
			callback = BatchCallback(7)
			actionHandler = resources
		}

		val heartbeat = ProviderRepository.instance.getCache(context)
		// Telemetry is optional: if getOrCreate throws or analytics is disabled, it stays null and
		// the repository is built without it.
		val telemetry =
			runCatching {
				BlockManager.lock.getOrCreate(context).analytics
					.takeIf { analytics -> analytics.isEnabled }
					?.let { analytics ->
						ServerMemoryRepository(
							SubscriptionCallbacks(this, analytics, 2),
							analytics.serviceHolder
						)
					}
			}.getOrNull()
		// All three MultiProvider arguments share one type and differ only by 12, 13 or 14, so
		// swapping them would still compile.
		return SubscriptionRepository(
			prefs,
			shared,
			info,
			refusalParser,
			servers,
			policy,
			guard,
			limits,
			heartbeat,
			telemetry,
			MultiProvider(context, 14)
		)
	}
}
