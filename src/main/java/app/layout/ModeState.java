package app.layout;

/**
 * Provides two shared, field-less ModeState instances, enabledMode and disabledMode, which differ
 * only by identity.
 */
public final class ModeState extends Mode {
    public static final ModeState enabledMode = new ModeState();
    public static final ModeState disabledMode = new ModeState();
}
