/*
 * ConnectResult variant carrying a list of entries plus a boolean complete flag, both fixed at
 * construction.
 */
package app.subscription;

import java.util.ArrayList;

public final class Resolved
        extends ConnectResult {
    public final ArrayList entries;
    public final boolean complete;

    public Resolved(ArrayList arrayList, boolean complete) {
        this.entries = arrayList;
        this.complete = complete;
    }
}
