/*
 * Holds a Context and uses it for a background load, for wiring a RuntimeComponent, and for
 * geo-data and font calls. Every geo-data method passes appContext to DodoGeoDataStore or
 * DodoProviderGeoDataStore and turns the returned JSONObject into a string. It then reparses that
 * string with JsonParser into a LinkedHashMap and rethrows any failure through GeoErrors.wrap.
 * appContext must be set, either by the two-argument constructor or directly, before
 * buildComponent or the file getters run; they fail on null.
 */
package app.geo.install

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.util.TypedValue
import androidx.compose.ui.autofill.a_2
import androidx.compose.ui.input.pointer.x_2
import androidx.compose.ui.text.font.B_2
import androidx.compose.ui.text.font.D_2
import androidx.compose.ui.text.font.E_2
import androidx.compose.ui.text.font.F_2
import app.common.Utils
import app.dodo.fcm.FcmMessageHelper
import app.dodo.dalnetro.geo.GeoErrors
import app.dodo.dalnetro.geo.GeoResults
import app.json.JsonParser
import app.log.NetworkHelper
import com.google.android.gms.common.api.e_2
import core.ProviderGroup
import dev.cydenor.flutter_v2ray_client.v2ray.utils.DodoGeoDataStore
import dev.cydenor.flutter_v2ray_client.v2ray.utils.DodoProviderGeoDataStore
import emoji.MetadataLoader
import factory.ContextFactory
import fonts.FontSettings
import holder.ContextHolder
import icons.NetworkIcons
import indexed.IndexedFactory
import subscription.SubscriptionInfo
import org.json.JSONObject
import ping2.BackgroundTask2
import ping2.NamedThreadFactory
import providers.Providers
import resources.FontResources
import runtime.RuntimeComponent
import runtime.RuntimeDefaults
import tasks.TaskConfig
import java.io.File
import java.io.IOException
import java.util.LinkedHashMap
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class GeoStoreInitializer : MetadataLoader {
    @JvmField
    var appContext: Context? = null

    constructor(context: Context?, kind: Int) {
        // Kinds 1, 2, 3 and 5 keep the application context, any other the given one
        appContext = when (kind) {
            // For these kinds a null context throws NullPointerException through !!. Any other
            // kind stores the value as given, including null.
            1, 2, 3, 5 -> context!!.applicationContext
            else -> context
        }
    }

    /**
     * Leaves appContext null until it is assigned directly.
     */
    constructor()

    override fun load(callback: NetworkIcons) {
        val threadFactory = NamedThreadFactory("EmojiCompatInitializer", 1)
        // With zero core threads, at most one thread, an unbounded deque and a 15-second
        // keep-alive, queued tasks run one at a time. The thread ends after 15 idle seconds.
        val executor = ThreadPoolExecutor(
            0,
            1,
            15L,
            TimeUnit.SECONDS,
            LinkedBlockingDeque(),
            threadFactory
        )
        executor.allowCoreThreadTimeOut(true)
        executor.execute(
            BackgroundTask2(
                this,
                callback, executor, 19
            )
        )
    }

    fun buildComponent(): RuntimeComponent {
        // Fails fast with "android.content.Context must be set" before any provider is built.
        val context = appContext
            ?: throw IllegalStateException(
                Context::class.java.canonicalName + " must be set"
            )
        val component = RuntimeComponent()
        // Order matters: contextHolder and contextFactory are read back from the component after
        // being set, so each must be assigned before the step that reads it.
        component.baseProvider = Providers.cached(RuntimeDefaults.instance)
        val holder = ContextHolder(context)
        component.contextHolder = holder
        val pointerSource = x_2(16, holder)
        component.registryProvider = Providers.cached(e_2(2, holder, pointerSource))
        val contextHolder = component.contextHolder
        component.contextFactory = ContextFactory(contextHolder, 1)
        val schemaProvider = Providers.cached(ContextFactory(contextHolder, 0))
        val contextFactory = component.contextFactory
        // This single storeProvider object fills the store, guard and clock slots of group, info
        // and config below.
        val storeProvider = Providers.cached(e_2(8, contextFactory, schemaProvider))
        component.storeProvider = storeProvider
        val indexedFactory = IndexedFactory(21)
        val storedHolder = component.contextHolder
        // One helper is shared by group, info and config, so all three see the same instance.
        val helper = FcmMessageHelper(storedHolder, storeProvider, indexedFactory, 28)
        val baseProvider = component.baseProvider
        val registryProvider = component.registryProvider
        val group = ProviderGroup(baseProvider, registryProvider, helper, storeProvider, storeProvider)
        val info = SubscriptionInfo()
        info.contextHolder = storedHolder
        info.registryProvider = registryProvider
        info.storeProvider = storeProvider
        info.helper = helper
        info.baseProvider = baseProvider
        info.guardProvider = storeProvider
        info.clockProvider = storeProvider
        val config = TaskConfig()
        config.baseProvider = baseProvider
        config.storeProvider = storeProvider
        config.helper = helper
        config.guardProvider = storeProvider
        // rootProvider is built last because it needs group, info and config complete.
        component.rootProvider = Providers.cached(FcmMessageHelper(group, info, config, 24))
        return component
    }

    fun discardGeoData(
        providerId: String?,
        path: String?
    ) {
        try {
            // File(null) throws NullPointerException; like any failure from discard, it is caught
            // and wrapped.
            DodoProviderGeoDataStore.discard(appContext, providerId, File(path))
        } catch (e: Throwable) {
            val pattern = GeoResults.pattern
            throw GeoErrors.wrap(e)
        }
    }

    fun getGeoDataStatus(): LinkedHashMap<String, Any?> {
        try {
            // Round-trips through text: the JSONObject becomes a string and is parsed with
            // JsonParser in mode 2.
            val status: JSONObject = DodoGeoDataStore.status(appContext)
            val json: String = status.toString()
            val parser = JsonParser(json, 2)
            parser.skipWhitespace()
            val value = parser.parseValue(0)
            parser.skipWhitespace()
            // Only whitespace may follow the parsed value. If the string has 20 characters but the
            // position stops at 18, leftover text makes the call fail.
            if (parser.position != json.length) {
                JsonParser.fail()
                throw NullPointerException()
            }
            // The cast assumes parseValue yields a LinkedHashMap for a JSON object; any other
            // result raises ClassCastException, which the catch wraps like every other failure.
            return value as LinkedHashMap<String, Any?>
        } catch (e: Throwable) {
            val pattern = GeoResults.pattern
            throw GeoErrors.wrap(e)
        }
    }

    @Throws(IOException::class)
    fun getProviderFile(providerId: String): File {
        // Throws IllegalArgumentException unless Utils.matches accepts providerId against the
        // 64-character lowercase hex pattern.
        require(Utils.matches("[a-f0-9]{64}", providerId))
        // canonicalFile resolves filesDir and can throw IOException. The result is
        // filesDir/dodo-provider-geodata/<providerId>.
        return File(File(appContext!!.filesDir.canonicalFile, "dodo-provider-geodata"), providerId)
    }

    @Throws(IOException::class)
    fun getProviderLastUpdatedFile(providerId: String): File {
        require(Utils.matches("[a-f0-9]{64}", providerId))
        // Points inside the provider's directory, at
        // dodo-provider-geodata/<providerId>/provider-last-updated.
        return File(
            File(appContext!!.filesDir.canonicalFile, "dodo-provider-geodata"),
            providerId + "/provider-last-updated"
        )
    }

    fun getProviderStatus(providerId: String?): LinkedHashMap<String, Any?> {
        try {
            val status: JSONObject = DodoProviderGeoDataStore.status(appContext, providerId)
            val json: String = status.toString()
            val parser = JsonParser(json, 2)
            parser.skipWhitespace()
            val value = parser.parseValue(0)
            parser.skipWhitespace()
            if (parser.position != json.length) {
                JsonParser.fail()
                throw NullPointerException()
            }
            return value as LinkedHashMap<String, Any?>
        } catch (e: Throwable) {
            val pattern = GeoResults.pattern
            throw GeoErrors.wrap(e)
        }
    }

    fun installGeoData(
        geoDataPath: String?,
        geoDataJson: String?
    ): LinkedHashMap<String, Any?> {
        try {
            // Caps the path at 4096 characters and the JSON at 1048576 characters. A null for
            // either throws through !!, which is caught and wrapped. Because && short-circuits, an
            // over-long path fails before the JSON is checked.
            require(geoDataPath!!.length <= 4096 && geoDataJson!!.length <= 1048576)
            val result: JSONObject = DodoGeoDataStore.install(
                appContext, File(geoDataPath), JSONObject(geoDataJson)
            )
            val json: String = result.toString()
            val parser = JsonParser(json, 2)
            parser.skipWhitespace()
            val value = parser.parseValue(0)
            parser.skipWhitespace()
            if (parser.position != json.length) {
                JsonParser.fail()
                throw NullPointerException()
            }
            return value as LinkedHashMap<String, Any?>
        } catch (e: Throwable) {
            val pattern = GeoResults.pattern
            throw GeoErrors.wrap(e)
        }
    }

    fun installProviderGeoData(
        providerId: String?,
        installRoot: String?,
        geoDataJson: String?
    ): LinkedHashMap<String, Any?> {
        try {
            // Applies the same size caps to installRoot and the JSON. providerId is passed through
            // unchecked.
            require(installRoot!!.length <= 4096 && geoDataJson!!.length <= 1048576)
            val result: JSONObject = DodoProviderGeoDataStore.install(
                appContext, providerId, File(installRoot), JSONObject(geoDataJson)
            )
            val json: String = result.toString()
            val parser = JsonParser(json, 2)
            parser.skipWhitespace()
            val value = parser.parseValue(0)
            parser.skipWhitespace()
            if (parser.position != json.length) {
                JsonParser.fail()
                throw NullPointerException()
            }
            return value as LinkedHashMap<String, Any?>
        } catch (e: Throwable) {
            val pattern = GeoResults.pattern
            throw GeoErrors.wrap(e)
        }
    }

    fun resolveTypeface(
        handle: B_2?
    ): Typeface? {
        val context = appContext
        var typeface: Typeface? = null
        // The type check also rejects null, so a null handle returns null without touching the
        // context.
        if (handle is B_2) {
            val resId = handle.a
            val fontCache = FontResources.cache
            val loaded: Typeface? = if (context!!.isRestricted) {
                null
            } else {
                FontResources.loadFont(context, resId, TypedValue(), 0, null, false)
            }
            loaded!!
            val settings = handle.c.a
            // Below API 26, or when settings is empty, the loaded typeface is returned as it is.
            if (Build.VERSION.SDK_INT >= 26) {
                val paintCache = F_2.a
                if (loaded == null) {
                    return typeface
                }
                if (!settings.isEmpty()) {
                    // Applies the font variation settings through a per-thread Paint
                    val paints = F_2.a
                    var paint = paints.get() as Paint?
                    if (paint == null) {
                        paint = Paint()
                        paints.set(paint)
                    }
                    a_2.h(paint)
                    paint.typeface = loaded
                    // Display density from the context feeds E_2, which FontSettings.join uses
                    // when combining settings before D_2.h applies them to the paint.
                    val density = NetworkHelper.createDensity(context)
                    D_2.h(paint, FontSettings.join(settings, null, E_2(density), 31))
                    // Returns the paint's typeface after the settings are applied, not the
                    // originally loaded one.
                    return paint.typeface
                }
            }
            typeface = loaded
        }
        return typeface
    }

    fun stageProviderGeoData(
        providerId: String?, overwrite: Boolean,
        validate: Boolean
    ): LinkedHashMap<String, Any?> {
        try {
            // Passes overwrite and validate straight through. The staged result is reparsed and
            // checked the same way as the other store calls.
            val staged: JSONObject = DodoProviderGeoDataStore.stage(
                appContext, providerId, overwrite, validate
            )
            val json: String = staged.toString()
            val parser = JsonParser(json, 2)
            parser.skipWhitespace()
            val value = parser.parseValue(0)
            parser.skipWhitespace()
            if (parser.position != json.length) {
                JsonParser.fail()
                throw NullPointerException()
            }
            return value as LinkedHashMap<String, Any?>
        } catch (e: Throwable) {
            val pattern = GeoResults.pattern
            throw GeoErrors.wrap(e)
        }
    }
}
