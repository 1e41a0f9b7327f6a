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
import app.common.Utils
import app.dodo.dalnetro.geo.GeoErrors
import app.dodo.dalnetro.geo.GeoResults
import app.json.JsonParser
import dev.cydenor.flutter_v2ray_client.v2ray.utils.DodoGeoDataStore
import dev.cydenor.flutter_v2ray_client.v2ray.utils.DodoProviderGeoDataStore
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.LinkedHashMap

class GeoStoreInitializer {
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

    // The names GeoMonitor calls the provider store steps by.
    fun lastUpdatedFile(providerId: String): File = getProviderLastUpdatedFile(providerId)

    fun providerDir(providerId: String): File = getProviderFile(providerId)

    fun prepareStaging(providerId: String?, overwrite: Boolean, validate: Boolean) =
        stageProviderGeoData(providerId, overwrite, validate)

    fun commitStaging(providerId: String?, stagingPath: String?, manifestJson: String?) =
        installProviderGeoData(providerId, stagingPath, manifestJson)

    fun discardStaging(providerId: String?, stagingPath: String?) = discardGeoData(providerId, stagingPath)
}
