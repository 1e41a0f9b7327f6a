/*
 * Runs one of two batch jobs on MainActivity, picked by constructor argument order: (activity,
 * list) reloads the list from offset 0, (list, activity) calls connectTo for each item's id.
 */
package app.dodo.dalnetro;

import app.subscription.SubscriptionProfile;

import java.util.ArrayList;

public final class BatchRunnable implements Runnable {

    public final int variant;

    public final ArrayList items;

    public final MainActivity activity;

    public BatchRunnable(MainActivity mainActivity, ArrayList arrayList) {
        this.variant = 1;
        this.activity = mainActivity;
        this.items = arrayList;
    }

    @Override
    public final void run() {
        switch (this.variant) {
            case 0:
                int i = MainActivity.STABLE;
                ArrayList list = this.items;
                int size = list.size();
                int index = 0;
                // Size is read once, so items added meanwhile are not visited; each item must be a
                // SubscriptionProfile or the cast throws, and an empty list does nothing.
                while (index < size) {
                    Object item = list.get(index);
                    index++;
                    this.activity.connectTo(((SubscriptionProfile) item).id, null, false);
                }
                return;
            default:
                int i7 = MainActivity.STABLE;
                // The timestamp is taken when run executes.
                this.activity.loadList(this.items, 0, System.currentTimeMillis());
                return;
        }
    }

    public BatchRunnable(ArrayList arrayList, MainActivity mainActivity) {
        this.variant = 0;
        this.items = arrayList;
        this.activity = mainActivity;
    }
}
