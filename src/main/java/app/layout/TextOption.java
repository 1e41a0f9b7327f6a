package app.layout;

/**
 * Immutable option holding an id, a label, a priority and a LocalizedUrl hint; the constructor
 * takes the priority before the hint.
 */
public final class TextOption {
    public final String id;
    public final String label;
    public final LocalizedUrl hint;
    public final int priority;

    public TextOption(String str, String str2, int i, LocalizedUrl localizedUrl) {
        id = str;
        label = str2;
        priority = i;
        hint = localizedUrl;
    }
}
