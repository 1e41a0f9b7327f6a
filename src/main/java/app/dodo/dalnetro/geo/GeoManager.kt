/*
 * The geodata controller the geodata screen and the settings tasks call (GeoDataScreen as
 * GeoDataManager, GeoUpdateStatusTask, GeoRefreshTask, SettingsReset as GeoManager), over the
 * verified generation store DodoGeoDataStore (generations/<id>/manifest.json, current.json with its
 * current and previous generation). Paths and state come from the store's status; restore is its
 * rollback; checkForUpdate reads the release's .sha256sum files and, when they name another
 * generation, downloads geoip.dat and geosite.dat, reads their entry codes with GeoDataParser and
 * hands the staged files with their manifest to the store, which checks size and SHA-256 before it
 * switches: a failed check leaves the current generation in place. Automatic updates (on/off and
 * the interval, stored under "dodo.android.geodata.auto.v1") repeat the check on the main handler
 * while the app runs.
 */
package app.dodo.dalnetro.geo

import android.content.Context
import android.os.Handler
import android.os.Looper
import dev.cydenor.flutter_v2ray_client.v2ray.utils.DodoGeoDataStore
import dev.cydenor.flutter_v2ray_client.v2ray.utils.DodoProviderGeoDataStore
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.util.UUID

/** The geodata screen's name for GeoManager. */
typealias GeoDataManager = GeoManager

/** The display name of a key that brings its own geodata (GeoDataScreen's key rows). */
typealias GeoKeyRequirement = String

class GeoManager private constructor(val context: Context) {
    @JvmField val lock = Any()
    private val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    private val saved = runCatching { JSONObject(prefs.getString(AUTO_KEY, null)!!) }.getOrNull()

    /** Auto-update on/off and its interval in hours, kept under "dodo.android.geodata.auto.v1". */
    @JvmField var autoUpdate = saved?.optBoolean("enabled") ?: false
    @JvmField var updateInterval = saved?.optInt("intervalHours", 24) ?: 24
    @JvmField val mainHandler = Handler(Looper.getMainLooper())

    // The scheduled update: checks the release (a failure keeps the files) and schedules the next.
    private val scheduledUpdate = Runnable {
        SharedExecutor.execute {
            runCatching { checkForUpdate(updateSource(context), false) }
            schedule(updateInterval, true)
        }
    }

    /** While auto-update is on, checks again after intervalHours; replace drops an earlier one. */
    fun schedule(intervalHours: Int, replace: Boolean) {
        if (replace) mainHandler.removeCallbacks(scheduledUpdate)
        if (autoUpdate) mainHandler.postDelayed(scheduledUpdate, intervalHours * 3_600_000L)
    }

    fun cancelScheduled() = mainHandler.removeCallbacks(scheduledUpdate)

    // The app reset's steps (SettingsReset): stopAll and stop drop the scheduled check, the mode is
    // the auto-update switch, apply sets it (stored when persist), start schedules again.
    val mode: Boolean get() = autoUpdate

    fun stopAll() = cancelScheduled()

    fun stop() = cancelScheduled()

    fun start() = schedule(updateInterval, true)

    fun apply(mode: Boolean, persist: Boolean) {
        autoUpdate = mode
        if (persist) refreshState()
    }

    /** Stores the auto-update setting. */
    fun refreshState() {
        val state = JSONObject().put("enabled", autoUpdate).put("intervalHours", updateInterval)
        if (!prefs.edit().putString(AUTO_KEY, state.toString()).commit()) throw IOException("geo_storage_io")
    }

    /** geoip.dat and geosite.dat by name, with their paths in the current generation. */
    fun currentPaths(): Map<String, String> {
        val status = DodoGeoDataStore.status(context)
        val active = status.getString("activePath")
        val generation = status.getString("generation")
        val paths = LinkedHashMap<String, String>()
        for (name in GeoDatFiles.FILE_NAMES) {
            paths[name as String] = File(active, name).absolutePath
        }
        paths["generation"] = generation
        paths["release"] = status.getJSONObject("manifest").optString("release")
        return paths
    }

    fun hasPreviousFiles(): Boolean = DodoGeoDataStore.status(context).optBoolean("previousAvailable")

    fun restorePreviousFiles(): JSONObject = DodoGeoDataStore.rollback(context)

    /** Whether the key's own geodata (its provider scope) has a generation ready. */
    fun isAnyGeoReady(key: String): Boolean =
        runCatching { DodoProviderGeoDataStore.status(context, key).has("activePath") }.getOrDefault(false)

    /**
     * "unchanged" when the release's hashes name the current generation (and force is false or
     * the files are already there), "updated" once a new generation is installed; failures throw
     * with a geo_ code and keep the current generation.
     */
    fun checkForUpdate(source: String, force: Boolean): String {
        synchronized(lock) {
            val base = source.trimEnd('/')
            val hashes = LinkedHashMap<String, String>()
            for (name in DATA_FILES) {
                val text = String(download(URL("$base/$name.sha256sum")), Charsets.UTF_8)
                val hash = text.trim().split(Regex("\\s+")).first().lowercase()
                if (!hash.matches(Regex("[a-f0-9]{64}"))) throw ProviderGeoException("geo_manifest_invalid")
                hashes[name] = hash
            }
            val id = hashes.values.joinToString("-")
            val status = DodoGeoDataStore.status(context)
            if (id == status.getString("generation") &&
                (!force || DATA_FILES.all { File(status.optString("activePath"), it).isFile })) return "unchanged"
            val staging = File(File(DodoGeoDataStore.root(context), "staging"), "download-" + UUID.randomUUID())
            if (!staging.mkdirs()) throw ProviderGeoException("geo_storage_io")
            try {
                val files = JSONObject()
                for (name in DATA_FILES) {
                    val bytes = download(URL("$base/$name"))
                    File(staging, name).writeBytes(bytes)
                    val parsed = GeoDataParser.parseGeoData(bytes, name == "geosite.dat")
                    val attributes = JSONObject()
                    parsed.siteFiles.forEach { (code, attrs) -> attributes.put(code, JSONArray(attrs.toList())) }
                    files.put(name, JSONObject().put("sha256", hashes[name]).put("size", bytes.size.toLong())
                        .put("tags", JSONArray(parsed.geoIpCodes.toList())).put("attributes", attributes))
                }
                val manifest = JSONObject().put("schema", 1).put("source", SOURCE_NAME)
                    .put("release", id.take(12)).put("files", files)
                DodoGeoDataStore.install(context, staging, manifest)
                return "updated"
            } finally {
                staging.deleteRecursively()
            }
        }
    }

    private fun download(url: URL): ByteArray {
        val connection = url.openConnection(Proxy.NO_PROXY) as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        try {
            if (connection.responseCode != 200) throw IOException("HTTP " + connection.responseCode)
            return connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        private val DATA_FILES = listOf("geoip.dat", "geosite.dat")
        const val AUTO_KEY = "dodo.android.geodata.auto.v1"
        private val SharedExecutor = java.util.concurrent.Executors.newSingleThreadExecutor()
        const val SOURCE_NAME = "Loyalsoldier/v2ray-rules-dat"

        @Volatile private var instance: GeoManager? = null

        @JvmStatic
        fun get(context: Context): GeoManager =
            instance ?: synchronized(this) { instance ?: GeoManager(context.applicationContext).also { instance = it; it.schedule(it.updateInterval, true) } }

        @JvmStatic
        fun getInstance(context: Context): GeoManager = get(context)

        /**
         * Where the release files are (GeoUpdateStatusTask's GeoDataUtil.updateSource). Setting:
         * system property dodo.geodata.url, a base that serves geoip.dat, geosite.dat and their
         * .sha256sum files; otherwise the release of Loyalsoldier/v2ray-rules-dat.
         */
        @JvmStatic
        fun updateSource(context: Context): String =
            System.getProperty("dodo.geodata.url") ?: "https://github.com/$SOURCE_NAME/releases/latest/download"
    }
}
