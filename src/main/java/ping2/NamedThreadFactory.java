/*
 * ThreadFactory whose int field picks the mode. A value of 0 delegates to Utils.newThread with the
 * prefix and true, and any other value creates a plain thread at maximum priority.
 */
package ping2;

import app.common.Utils;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final int priority;
    public final String namePrefix;

    public NamedThreadFactory(String str, int i) {
        this.priority = i;
        this.namePrefix = str;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (this.priority) {
            case 0:
                return Utils.newThread(runnable, this.namePrefix, true);
            default:
                // Every thread made in this mode gets the same name, the prefix itself, with no
                // counter.
                Thread thread = new Thread(runnable, this.namePrefix);
                thread.setPriority(10);
                return thread;
        }
    }
}
