package app.layout;

/**
 * Provides two shared, field-less instances, onState and offState, which differ only by identity.
 */
public final class ToggleState extends DataParsers {
    public static final ToggleState onState = new ToggleState();
    public static final ToggleState offState = new ToggleState();
}
