/*
 * Keeps an in-memory list of CacheEntry2 report records and replaces the whole list on each
 * change. accept rebuilds the list with matching entries flagged as reported, prune keeps only
 * entries inside a time window and caps their number, and pendingReports lists the unreported
 * entries still valid at a given time. The old list is never modified in place by these methods,
 * so a caller holding it keeps its earlier contents.
 */
package app.layout;

import java.util.ArrayList;
import java.util.List;

public final class ReportLog {
    public List entries;

    public ReportLog() {
        entries = kotlin.collections.v_2.c;
    }

    /** Marks every entry with the given id as reported. */
    public final void accept(String str) {
        ArrayList arrayList = new ArrayList(kotlin.collections.p_2.V(entries, 10));
        for (CacheEntry2 cacheEntry2 : (List<CacheEntry2>) entries) {
            // Every entry with this id is marked, not only the first; entries that do not match
            // are kept as the same objects, in their original order.
            if (cacheEntry2.id.equals(str)) {
                String str2 = cacheEntry2.id;
                String str3 = cacheEntry2.providerId;
                String str4 = cacheEntry2.code;
                long j = cacheEntry2.finishedAt;
                long j2 = cacheEntry2.expiresAt;
                // The copy keeps every other field and only sets reported to true.
                cacheEntry2 = new CacheEntry2(str2, str3, str4, j, j2, true);
            }
            arrayList.add(cacheEntry2);
        }
        entries = arrayList;
    }

    /** Entries not yet reported that expire after the given time. */
    public final ArrayList pendingReports(long j) {
        ArrayList arrayList = new ArrayList();
        for (Object obj : entries) {
            CacheEntry2 cacheEntry2 = (CacheEntry2) obj;
            // The comparison is strict: with j = 1000, an unreported entry expiring at 1000 is
            // left out and one expiring at 1001 is included.
            if (!cacheEntry2.reported && cacheEntry2.expiresAt > j) {
                arrayList.add(obj);
            }
        }
        return arrayList;
    }

    /**
     * Keeps entries finished at most three days before and at most one day
     * after the given time, capped at 64 entries.
     */
    public final void prune(long j) {
        ArrayList arrayList = new ArrayList();
        for (Object obj : entries) {
            long j2 = ((CacheEntry2) obj).finishedAt;
            // 259200000 ms is three days and 86400000 ms one day; e.g. with j at day 10, entries
            // finished from day 7 to day 11 inclusive are kept.
            if (j - j2 <= 259200000L && j2 <= 86400000L + j) {
                arrayList.add(obj);
            }
        }
        // The cap is applied after the time filter, so it counts only entries already inside the
        // window.
        entries = kotlin.collections.n_2.x0(64, arrayList);
    }

    /**
     * Leaves entries unassigned, so it stays null.
     */
    public ReportLog(int i) {
    }
}
