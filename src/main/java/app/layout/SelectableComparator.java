/*
 * One comparator class whose kind, fixed at construction, selects one of six orderings over
 * different record types, each built on ComposeUtils.compareNullable. The caller must pair the
 * kind with the matching element type.
 */
package app.layout;

import android.service.notification.StatusBarNotification;
import app.geo.install.ComposeUtils;
import java.util.Comparator;
import java.util.Map;

public final class SelectableComparator implements Comparator {
    public final int kind;

    public SelectableComparator(int i) {
        kind = i;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        switch (kind) {
            case 0:
                // Orders AppLayoutRecord values by subscriptionId, ascending.
                return ComposeUtils.compareNullable(((AppLayoutRecord) obj).subscriptionId, ((AppLayoutRecord) obj2).subscriptionId);
            case 1:
                // The arguments are swapped, so notifications with the later post time come first.
                return ComposeUtils.compareNullable(((StatusBarNotification) obj2).getPostTime(), ((StatusBarNotification) obj).getPostTime());
            case 2:
                // Orders map entries by the lastUsed value of their CacheEntry3, ascending, so the
                // smallest lastUsed comes first.
                return ComposeUtils.compareNullable(((CacheEntry3) ((Map.Entry) obj).getValue()).lastUsed, ((CacheEntry3) ((Map.Entry) obj2).getValue()).lastUsed);
            case 3:
                // Swapped again, so the Provider with the latest verifiedAt comes first.
                return ComposeUtils.compareNullable(((Provider) obj2).verifiedAt, ((Provider) obj).verifiedAt);
            case 4:
                return ComposeUtils.compareNullable(((Provider) obj).providerId, ((Provider) obj2).providerId);
            default:
                // Any kind outside 0 to 4 lands here and casts to SubscriptionRecord, so using an
                // unknown kind on other element types fails with ClassCastException.
                return ComposeUtils.compareNullable(((SubscriptionRecord) obj).subscriptionId, ((SubscriptionRecord) obj2).subscriptionId);
        }
    }
}
