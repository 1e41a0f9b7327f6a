/*
 * Draws HomeCards.UserAvatar from a stored label and size when invoked with a composer and an
 * Integer.
 */
package app.dodo.dalnetro.home;

public final class LabelText implements functions.Function2 {
    public final String label;
    public final int size;
    public final int changed;

    /**
     * Arguments arrive as size, changed, label, which is a different order from both the fields
     * and the UserAvatar call.
     */
    public LabelText(int i, int i2, String str) {
        this.label = str;
        this.size = i;
        this.changed = i2;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        ((Integer) obj2).getClass();
        int changedFlags = androidx.compose.runtime.b_2.z(this.changed | 1);
        HomeCards.UserAvatar(this.label, this.size, (androidx.compose.runtime.m_2) obj, changedFlags);
        return LocaleTable.Unit.INSTANCE;
    }
}
