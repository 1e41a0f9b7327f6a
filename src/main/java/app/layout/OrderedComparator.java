/*
 * Comparator with three modes chosen by kind: ordering notification ids by their stored timestamp,
 * and two tie-breaking wrappers that defer to a SelectableComparator and fall back to a key when
 * it reports equality.
 */
package app.layout;

import app.geo.install.ComposeUtils;
import java.util.Comparator;
import java.util.Map;

public final class OrderedComparator implements Comparator {
    public final int kind;
    public final Object delegate;

    public OrderedComparator(int i, Object obj) {
        kind = i;
        delegate = obj;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        switch (kind) {
            case 0:
                String str = (String) obj2;
                NotificationInbox notificationInbox = (NotificationInbox) delegate;
                // The arguments are swapped, so the id with the later timestamp read from the
                // inbox sorts first.
                return ComposeUtils.compareNullable(NotificationInbox.readTimestamp(notificationInbox, str), NotificationInbox.readTimestamp(notificationInbox, (String) obj));
            case 1:
                int compare = ((SelectableComparator) delegate).compare(obj, obj2);
                // Ties from the wrapped comparator are broken by the map entry's key, ascending,
                // so entries with equal values still get a fixed order when their keys differ.
                return compare == 0 ? ComposeUtils.compareNullable((Comparable) ((Map.Entry) obj).getKey(), (Comparable) ((Map.Entry) obj2).getKey()) : compare;
            default:
                int compare2 = ((SelectableComparator) delegate).compare(obj, obj2);
                // Ties are broken by providerId, ascending.
                return compare2 == 0 ? ComposeUtils.compareNullable(((Provider) obj).providerId, ((Provider) obj2).providerId) : compare2;
        }
    }
}
