/*
 * Holds a name, a size and a byte array; the array reference is stored as given, not copied.
 */
package app.subscription;

public final class Payload {
    public final String name;
    public final long size;
    public final byte[] data;

    public Payload(String str, long size, byte[] bytes) {
        this.name = str;
        this.size = size;
        this.data = bytes;
    }
}
