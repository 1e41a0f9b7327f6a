/*
 * Tables indexed by enum ordinal: VpnMode ordinals 0 and 1 map to positions 1 and 2, and likewise
 * StopPolicy's NONE and RESERVE_NEW_STOP.
 */
package app.vpn;

/** Switch positions for VpnMode and StopPolicy constants. */
public abstract class ModeSwitchMap {
    public static final int[] $SwitchMap$vpn$VpnMode;

    static {
        // Sized from values(), so any ordinal past those assigned keeps 0 and matches no numbered
        // position.
        int[] mapping = new int[VpnMode.values().length];
        try {
            mapping[0] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[1] = 2;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$vpn$VpnMode = mapping;
        int[] policyMapping = new int[StopPolicy.values().length];
        try {
            policyMapping[0] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            policyMapping[1] = 2;
        } catch (NoSuchFieldError e) {
        }
    }
}
