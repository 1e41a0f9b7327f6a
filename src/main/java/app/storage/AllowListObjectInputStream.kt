/*
 * Restricts Java deserialization to ArrayList and String by rejecting any other class named in the
 * stream before it is loaded, so only a list of strings can be read back.
 */
package app.storage

import java.io.InputStream
import java.io.InvalidClassException
import java.io.ObjectInputStream
import java.io.ObjectStreamClass

internal class AllowListObjectInputStream(
    stream: InputStream,
    @JvmField val mode: Int,
) : ObjectInputStream(stream) {
    /**
     * ObjectInputStream calls this for each class descriptor it meets; a rejection throws
     * InvalidClassException and aborts the whole readObject call.
     */
    override fun resolveClass(descriptor: ObjectStreamClass): Class<*> {
        return when (mode) {
            // Names are compared exactly, so even a subclass of ArrayList is rejected.
            0 -> {
                // Only the classes of a Flutter `StringList` may be deserialized.
                when (descriptor.name) {
                    "java.util.ArrayList", "java.lang.String" -> super.resolveClass(descriptor)
                    else -> throw InvalidClassException(descriptor.name, "Unsupported Flutter StringList class")
                }
            }

            else -> {
                // Only the classes of a Flutter `StringList` may be deserialized.
                when (descriptor.name) {
                    "java.util.ArrayList", "java.lang.String" -> super.resolveClass(descriptor)
                    else -> throw InvalidClassException(descriptor.name, "Unsupported Flutter StringList class")
                }
            }
        }
    }
}
