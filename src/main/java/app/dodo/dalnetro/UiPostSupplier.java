/*
 * On get, hands a SelectServerTask for the stored id and item to the activity's UI thread and
 * returns Unit.
 */
package app.dodo.dalnetro;

import app.dodo.dalnetro.home.SubscriptionItem;
import core.Unit;
import functions.Clock;

public final class UiPostSupplier implements Clock {

    public final MainActivity activity;

    public final long itemId;

    public final SubscriptionItem item;

    public UiPostSupplier(MainActivity mainActivity, long itemId, SubscriptionItem subscriptionItem) {
        this.activity = mainActivity;
        this.itemId = itemId;
        this.item = subscriptionItem;
    }

    @Override
    public final Object get() {
        int i = MainActivity.STABLE;
        MainActivity mainActivity = this.activity;
        // runOnUiThread runs the task at once on the UI thread and posts it otherwise; each get
        // builds a new task.
        mainActivity.runOnUiThread(new SelectServerTask(mainActivity, this.itemId, this.item));
        return Unit.INSTANCE;
    }
}
