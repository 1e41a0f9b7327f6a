/*
 * Holds a version number, a byte array and a timestamp; the array is stored as passed, not copied,
 * and timestamp may be null.
 */
package app.diagnostics;

public final class EncodedPayload {

    public final int version;
    public final byte[] bytes;
    public final Long timestamp;

    public EncodedPayload(int version, byte[] bytes, Long timestamp) {
        this.version = version;
        this.bytes = bytes;
        this.timestamp = timestamp;
    }
}
