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

    public TextOption(String id, String label, int priority, LocalizedUrl hint) {
        this.id = id;
        this.label = label;
        this.priority = priority;
        this.hint = hint;
    }
}
