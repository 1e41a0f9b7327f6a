package app.layout;

/**
 * Data variant holding a raw byte payload with its key id and MIME type; the array is stored as
 * given, and the constructor takes the payload last.
 */
public final class RawMessage extends DataParsers {
    public final byte[] data;
    public final String keyId;
    public final String mimeType;

    public RawMessage(String keyId, String mimeType, byte[] data) {
        this.data = data;
        this.keyId = keyId;
        this.mimeType = mimeType;
    }
}
