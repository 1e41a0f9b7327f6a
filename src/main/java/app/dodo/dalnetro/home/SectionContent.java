/*
 * Defers drawing one of three composables with a stored modifier until invoked with a composer and
 * an Integer. classId picks SubscriptionLoading, LoadingSubscriptionCard or the
 * SettingsComposables separator, and each gets the flags from b_2.z(1).
 */
package app.dodo.dalnetro.home;

public final class SectionContent implements functions.Function2 {
    // Selects which composable is drawn with the modifier
    public final int classId;
    public final androidx.compose.ui.t modifier;

    /**
     * classId comes from the third argument, i2, not the second.
     */
    public SectionContent(androidx.compose.ui.t modifier, int i, int i2) {
        this.classId = i2;
        this.modifier = modifier;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        ((Integer) obj2).getClass();
        int changedFlags;
        switch (this.classId) {
            case 0:
                androidx.compose.runtime.m_2 changedInstance = (androidx.compose.runtime.m_2) obj;
                changedFlags = androidx.compose.runtime.b_2.z(1);
                HomeCards.SubscriptionLoading(this.modifier, changedInstance, changedFlags);
                return LocaleTable.Unit.INSTANCE;
            case 1:
                androidx.compose.runtime.m_2 changedInstance2 = (androidx.compose.runtime.m_2) obj;
                changedFlags = androidx.compose.runtime.b_2.z(1);
                HomeComponents.LoadingSubscriptionCard(this.modifier, changedInstance2, changedFlags);
                return LocaleTable.Unit.INSTANCE;
            // Every classId other than 0 or 1 draws the separator, so an out-of-range value falls
            // back here instead of failing.
            default:
                androidx.compose.runtime.m_2 changedInstance3 = (androidx.compose.runtime.m_2) obj;
                changedFlags = androidx.compose.runtime.b_2.z(1);
                app.dodo.dalnetro.geo.SettingsComposables.separator(this.modifier, changedInstance3, changedFlags);
                return LocaleTable.Unit.INSTANCE;
        }
    }
}
