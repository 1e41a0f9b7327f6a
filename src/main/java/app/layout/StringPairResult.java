package app.layout;

/**
 * Data variant holding a key string and a value string, both stored as given.
 */
public final class StringPairResult extends DataParsers {
    public final String key;
    public final String value;

    public StringPairResult(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
