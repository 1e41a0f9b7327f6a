/*
 * Copies a progress value and two flags, captured at construction, into MainActivity's update
 * state when run.
 */
package app.dodo.dalnetro;

public final class StateUpdateRunnable implements Runnable {

    public final MainActivity activity;

    public final int progress;

    public final boolean running;
    public final boolean failed;

    public StateUpdateRunnable(MainActivity mainActivity, int progress, boolean running, boolean failed) {
        this.activity = mainActivity;
        this.progress = progress;
        this.running = running;
        this.failed = failed;
    }

    @Override
    public final void run() {
        // Values are written one by one in the order progress, running, failed; nothing groups
        // them into a single update.
        MainActivity mainActivity = this.activity;
        mainActivity.updateProgress.setValue(Integer.valueOf(this.progress));
        mainActivity.updateRunning.setValue(Boolean.valueOf(this.running));
        mainActivity.updateFailed.setValue(Boolean.valueOf(this.failed));
    }
}
