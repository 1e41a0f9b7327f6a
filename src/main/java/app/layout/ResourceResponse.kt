/*
 * What PublicContentClient.fetchResource read: the status, the Content-Type and whether the server
 * sent "X-Content-Type-Options: nosniff", the declared length (-1 without one) and the body (empty
 * for a status outside 2xx). Written from its caller.
 */
package app.layout

class ResourceResponse(
    val status: Int,
    val contentType: String?,
    val nosniff: Boolean,
    val contentLength: Long,
    val body: ByteArray,
)
