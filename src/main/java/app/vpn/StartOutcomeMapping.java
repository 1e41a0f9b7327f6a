/*
 * Table indexed by StartOutcome ordinal: PREPARE, ordinal 2, maps to position 1, and every other
 * outcome stays 0.
 */
package app.vpn;

/** Switch positions for StartOutcome constants. */
public abstract class StartOutcomeMapping {
    public static final int[] $SwitchMap$vpn$StartOutcome;

    static {
        int[] mapping = new int[StartOutcome.values().length];
        try {
            mapping[2] = 1;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$vpn$StartOutcome = mapping;
    }
}
