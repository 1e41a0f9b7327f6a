/*
 * What UrlCodec.parse gives: the lowercased scheme, the canonical host, the raw query and its
 * decoded parameters in order (a parameter without '=' has a null value).
 */
package url

class ParsedUrl {
    var scheme: String = ""
    var host: String = ""
    var query: String? = null
    var fragment: String? = null
    var queryParameters: Lazy<List<Pair<String, String?>>> = lazy { emptyList() }
}
