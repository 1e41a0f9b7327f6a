/*
 * Maps SourceKind ordinals to switch case labels, with slot 0 to 1 and slot 1 to 2. Unset slots
 * stay 0.
 */
package app.rescue;

public abstract class LinkKindSwitchMap {
    public static final int[] $SwitchMap$app$rescue$SourceKind;

    static {
        int[] is = new int[SourceKind.values().length];
        try {
            is[0] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            is[1] = 2;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$app$rescue$SourceKind = is;
    }
}
