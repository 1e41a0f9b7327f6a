/*
 * The response headers the geodata download checks read (RangeResponses): the values of one
 * lowercase header name, or null when it is absent. GeoDataProvider passes its response's values.
 */
package app.dodo.dalnetro

fun interface ResponseHeaders {
    fun get(name: String): List<String>?
}
