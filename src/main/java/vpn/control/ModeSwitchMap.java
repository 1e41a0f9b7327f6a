package vpn.control;

public abstract class ModeSwitchMap {

    // Index table for switches over RalsaVoPhase; the RuntimeMode table is built but not kept
    public static final int[] MAP$TYPE;

    static {
        // Slots are indexed by ordinal, so reordering RalsaVoPhase changes the mapping. Fewer than
        // two constants throws, since only NoSuchFieldError is caught.
        int[] map = new int[RalsaVoPhase.values().length];
        try {
            map[0] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[1] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        MAP$TYPE = map;
        int[] modeMap = new int[RuntimeMode.values().length];
        try {
            modeMap[0] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            modeMap[1] = 2;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
