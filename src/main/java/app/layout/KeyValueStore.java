package app.layout;

/**
 * Declares a string store that puts and gets a value by its key.
 */
public interface KeyValueStore {
    void put(String key, String value);

    String get(String key);
}
