/*
 * Defers a MainActivity.loadList call with the list, offset and timestamp fixed when the runnable
 * is built.
 */
package app.dodo.dalnetro;

import java.util.ArrayList;

public final class LoadListRunnable implements Runnable {

    /**
     * Captured at construction, unlike BatchRunnable, which reads the clock when it runs.
     */
    public final long timestamp;

    public final MainActivity activity;

    public final ArrayList items;
    public final int offset;

    public LoadListRunnable(int offset, long timestamp, MainActivity mainActivity, ArrayList arrayList) {
        this.timestamp = timestamp;
        this.activity = mainActivity;
        this.items = arrayList;
        this.offset = offset;
    }

    @Override
    public final void run() {
        int i = MainActivity.STABLE;
        this.activity.loadList(this.items, this.offset, this.timestamp);
    }
}
