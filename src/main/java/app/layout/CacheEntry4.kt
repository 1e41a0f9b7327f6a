/*
 * The block list file's content as Cache reads it back: the parsed list, the raw body it came from,
 * the server's etag and when it was fetched (epoch milliseconds).
 */
package app.layout

class CacheEntry4(
    val blockList: BlockList,
    val body: String,
    val etag: String?,
    val fetchedAt: Long,
)
