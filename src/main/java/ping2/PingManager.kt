/*
 * The app-side ping scheduler and result cache. A run (DeferredTask mode 0 calling runAll) pings a
 * list of targets with the method the ping settings give each one (PingSupport.pingMethod): the
 * "http_smart" targets are worked off a shared queue by ProbeLoop workers with their prepared
 * configs, the others by ProbeWorker workers sharing one cursor. Every probe goes through
 * PingProbeManager to the probe service, at most four at a time, and its result is stored in the
 * PingCache, saved under dodo.android.ping.cache.v1 and handed to the run's callback on the main
 * thread. reset bumps the generation, so workers and results of an older run stop.
 */
package ping2

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import app.subscription.XrayConfigConverter
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class PingManager private constructor(context: Context) {
    val context: Context = context.applicationContext
    val mainHandler = Handler(Looper.getMainLooper())
    val prefs: SharedPreferences = this.context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    val probes = PingProbeManager(this.context)
    val cache = PingCache(0)

    /** Guards [generation] and the workers' shared cursors. */
    @JvmField val stateLock = Any()

    /** The current run; a worker or result of another generation is stale. */
    @JvmField var generation = 0

    /** Results and completions reach callers on the main thread. */
    @JvmField val callbackExecutor: Executor = ThreadExecutor(0, mainHandler)

    /** Called after every stored result and after clearCache. */
    @JvmField val listeners = CopyOnWriteArrayList<() -> Any?>()

    val workers = Executors.newCachedThreadPool()
    val requestIds = AtomicInteger()

    @Volatile var settings: PingSettings = loadSettings()

    init {
        cache.load(prefs.getString(CACHE_KEY, null))
    }

    fun isCurrent(token: Int): Boolean = synchronized(stateLock) { token == generation }

    /** Ends the current run: its workers stop at their next check and its results are dropped. */
    fun reset() {
        synchronized(stateLock) { generation++ }
        mainHandler.post { probes.sendMessage(3, null) }
    }

    /** Starts a run over [targets]; [onResult] gets each target with its presentation, [onDone] follows the last. */
    fun pingAll(targets: List<PingTarget>, onResult: (PingTarget, PingPresentation) -> Unit, onDone: () -> Unit): Int {
        val token = synchronized(stateLock) { ++generation }
        workers.execute(DeferredTask(this, token, ArrayList(targets), onResult, onDone))
        return token
    }

    fun runAll(token: Int, list: ArrayList<PingTarget>, callback: (PingTarget, PingPresentation) -> Unit) {
        val running = ArrayList<Future<*>>()
        for ((settings, targets) in list.groupBy { settingsFor(it).value }) {
            val smart = targets.filter { PingSupport.pingMethod(it, settings) == "http_smart" }
            val direct = targets - smart.toSet()
            if (direct.isNotEmpty()) {
                val cursor = IntArray(1)
                repeat(minOf(MAX_PARALLEL, direct.size)) {
                    running += workers.submit(ProbeWorker(this, token, direct, cursor, settings, callback))
                }
            }
            if (smart.isNotEmpty()) {
                // A target whose config cannot be built is reported unsupported and not queued.
                val prepared = smart.map { target ->
                    runCatching { PingPreparedConfiguration(PingSupport.buildConfigJson(target, target.requiresFullRuntime, GeoCatalog.instance), null) }.getOrNull()
                }
                val queue = LinkedBlockingDeque<QueueItem>()
                prepared.forEachIndexed { index, config ->
                    if (config != null) queue.add(IndexItem(index)) else deliver(token, smart[index], PingRecord(null, "unsupported", System.currentTimeMillis(), null), callback)
                }
                val outstanding = AtomicInteger(queue.size)
                repeat(minOf(MAX_PARALLEL, maxOf(1, queue.size))) {
                    running += workers.submit(ProbeLoop(this, token, ArrayList(smart), prepared.toTypedArray(), queue, outstanding, settings, callback))
                }
            }
        }
        running.forEach { runCatching { it.get() } }
    }

    /**
     * Probes one target and stores the result. Returns false once [token] is no longer the current
     * run, which stops the calling worker.
     */
    fun pingOne(
        token: Int,
        target: PingTarget,
        method: String,
        settings: PingSettings,
        prepared: PingPreparedConfiguration?,
        callback: (PingTarget, PingPresentation) -> Unit,
    ): Boolean {
        if (!isCurrent(token)) return false
        val timeoutMs = (settings.timeoutSeconds * 1000).coerceIn(2000, 10_000)
        val id = "ping" + requestIds.incrementAndGet()
        val request = when (method) {
            "tcp", "icmp" -> {
                // A retained profile's endpoint comes from its runtime config, a link's from the link.
                val endpoint = if (PingSupport.isRetainedProfile(target)) OutboundConfigParser.parseCached(target.providerRuntimeConfig).target
                    else PingSupport.parseEndpoint(XrayConfigConverter.removeProfileMarker(target.link))?.result
                PingProbeRequest(id, method, timeoutMs, host = endpoint?.first as String?, port = endpoint?.second as Int?)
            }
            else -> {
                val config = prepared ?: runCatching {
                    PingPreparedConfiguration(PingSupport.buildConfigJson(target, target.requiresFullRuntime, GeoCatalog.instance), null)
                }.getOrNull()
                PingProbeRequest(
                    id, if (method == "http_smart") "http_get" else method, timeoutMs,
                    configJson = config?.configJson, testURL = settings.testURL,
                    geoDataScope = config?.geoDataScope, ownRouting = target.ownRouting,
                )
            }
        }
        // PingProbeManager lives on the main thread; this worker waits for its reply.
        val latch = CountDownLatch(1)
        var result: PingProbeResult? = null
        mainHandler.post { probes.startProbe(request, { result = it; latch.countDown() }, null, null) }
        latch.await(timeoutMs + 5000L, TimeUnit.MILLISECONDS)
        if (!isCurrent(token)) return false
        val record = PingRecord(result?.rawMs, method, System.currentTimeMillis(), null)
        val key = PingSupport.settingsKey(method, settings)
        synchronized(cache) { cache.put(PingSupport.cacheKey(target, key), PingSupport.getHashKey(target, key), record) }
        saveCache()
        deliver(token, target, record, callback)
        return true
    }

    /** Queue indices of a batch outcome that still need a probe of their own. */
    fun expandBatch(
        token: Int,
        specs: List<PingTarget>,
        result: results.FailureResult,
        settings: PingSettings,
        callback: (PingTarget, PingPresentation) -> Unit,
    ): List<Number> = if (isCurrent(token)) result.indices.filter { it in specs.indices } else emptyList()

    fun deliver(token: Int, target: PingTarget, record: PingRecord, callback: (PingTarget, PingPresentation) -> Unit) {
        callbackExecutor.execute {
            if (isCurrent(token)) callback(target, presentationOf(record))
            listeners.forEach { runCatching { it() } }
        }
    }

    /** The settings a target is pinged with: the saved ones, with the provider's wishes on top. */
    fun settingsFor(target: PingTarget): Lazy<PingSettings> = lazy {
        val wishes = target.wishes ?: return@lazy settings
        settings.copy(
            mode = PingMode.fromRaw(wishes.mode) ?: settings.mode,
            testURL = wishes.testUrl ?: settings.testURL,
            timeoutSeconds = wishes.timeoutSeconds ?: settings.timeoutSeconds,
        )
    }

    /** The last stored result of [target] under its current settings. */
    fun statusFor(target: PingTarget): PingPresentation {
        val settings = settingsFor(target).value
        val key = PingSupport.settingsKey(PingSupport.pingMethod(target, settings), settings)
        val record = synchronized(cache) { cache.last[PingSupport.getHashKey(target, key)]?.let { cache.records[it] } }
            ?: return PingPresentation(false, false, null, null, null, null, false)
        return presentationOf(record)
    }

    fun presentationOf(record: PingRecord): PingPresentation {
        val fresh = System.currentTimeMillis() - record.measuredAtMs < FRESH_MS
        return PingPresentation(true, false, record.rawMs, record.rawMs, record.method, record.measuredAtMs, fresh)
    }

    fun clearCache() {
        synchronized(cache) { cache.load(null) }
        prefs.edit().remove(CACHE_KEY).apply()
        callbackExecutor.execute { listeners.forEach { runCatching { it() } } }
    }

    /** Saves and returns the settings the next runs use. */
    fun save(settings: PingSettings): PingSettings {
        prefs.edit().putString(SETTINGS_KEY, settings.toQueryString()).apply()
        this.settings = settings
        return settings
    }

    fun loadSettings(): PingSettings = runCatching {
        val json = JSONObject(prefs.getString(SETTINGS_KEY, null) ?: return PingSettings.DEFAULT)
        PingSettings(
            PingMode.fromRaw(json.optString("mode")) ?: PingSettings.DEFAULT.mode,
            json.optString("testURL", PingSettings.DEFAULT.testURL),
            json.optInt("timeoutSeconds", PingSettings.DEFAULT.timeoutSeconds),
        )
    }.getOrDefault(PingSettings.DEFAULT)

    fun saveCache() {
        val raw = synchronized(cache) {
            val records = JSONObject()
            cache.records.forEach { (key, record) ->
                records.put(key, JSONObject().put("rawMs", record.rawMs ?: JSONObject.NULL).put("method", record.method)
                    .put("measuredAtMs", record.measuredAtMs).put("network", record.network ?: JSONObject.NULL))
            }
            JSONObject().put("records", records).put("last", JSONObject(cache.last as Map<*, *>)).toString()
        }
        prefs.edit().putString(CACHE_KEY, raw).apply()
    }

    companion object {
        const val CACHE_KEY = "flutter.dodo.android.ping.cache.v1"
        const val SETTINGS_KEY = "flutter.dodo.android.ping.settings.v1"
        const val MAX_PARALLEL = 4
        const val FRESH_MS = 10 * 60 * 1000L

        @Volatile private var instance: PingManager? = null

        @JvmStatic
        fun get(context: Context): PingManager =
            instance ?: synchronized(this) { instance ?: PingManager(context).also { instance = it } }
    }
}
