/*
 * The geo engine's error helpers, written from their callers: GeoException is the coded
 * ProviderGeoException the engine throws; GeoErrors.wrap turns any failure of the geodata stores
 * (whose IOExceptions carry a geo_ code as their message) into one, keeping a code that matches
 * GeoResults.pattern and reporting anything else as geo_storage_io.
 */
package app.dodo.dalnetro.geo

typealias GeoException = ProviderGeoException

object GeoResults {
    @JvmField val pattern = Regex("(provider_)?geo_[a-z_]{1,80}")
}

object GeoErrors {
    @JvmStatic
    fun wrap(e: Throwable): ProviderGeoException {
        if (e is ProviderGeoException) return e
        val code = e.message
        return GeoException(if (code != null && GeoResults.pattern.matches(code)) code else "geo_storage_io")
    }
}
