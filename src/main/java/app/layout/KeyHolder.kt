/*
 * Wraps a SavedKey as an HttpRequestKey whose equality, hash and text form depend only on that
 * key, so holders of equal keys work as interchangeable map keys.
 */
package app.layout

internal class KeyHolder(val key: SavedKey) : HttpRequestKey() {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is KeyHolder) return false
        if (key != other.key) return false
        return true
    }

    override fun hashCode(): Int {
        return key.hashCode()
    }

    override fun toString(): String {
        return "Key(key=${key})"
    }
}
