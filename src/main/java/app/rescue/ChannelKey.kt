/*
 * Key for a channel, where equality and hash use both name and key but toString shows only the
 * name.
 */
package app.rescue

class ChannelKey(
    val name: String,
    val key: String,
) {
    override fun equals(other: Any?): Boolean =
        other is ChannelKey && other.name == name && other.key == key

    override fun hashCode(): Int = 31 * name.hashCode() + key.hashCode()

    override fun toString(): String = "Channel($name)"
}
