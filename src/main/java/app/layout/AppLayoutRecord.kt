/*
 * Value record whose byte array is compared by content instead of by reference.
 */
package app.layout

data class AppLayoutRecord(
    val subscriptionId: String,
    val source: String,
    val providerId: String,
    val host: String,
    val version: Int,
    val data: ByteArray?,
) {
    override fun equals(other: Any?): Boolean {
        if (other !is AppLayoutRecord) {
            return false
        }
        // On nullable arrays, contentEquals treats two null data values as equal and a null
        // compared with a non-null as unequal.
        return subscriptionId == other.subscriptionId && source == other.source &&
            providerId == other.providerId && host == other.host && version == other.version &&
            data.contentEquals(other.data)
    }

    // Hashes only the subscription id, version and data.
    override fun hashCode(): Int {
        // Equal records share subscriptionId, version and data content, so this subset keeps
        // hashCode consistent with equals. Null data contributes 0.
        var result = subscriptionId.hashCode()
        result = 31 * result + version
        result = 31 * result + data.contentHashCode()
        return result
    }
}
