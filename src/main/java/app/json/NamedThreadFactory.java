/*
 * Creates threads of one kind fixed at construction. The kind number maps to a thread name, and
 * the thread is built as a daemon thread.
 */
package app.json;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    /**
     * Values 0 to 19 each have their own case; any other value, negative ones included, falls to
     * the default name.
     */
    public final int threadKind;

    public NamedThreadFactory(int threadKind) {
        this.threadKind = threadKind;
    }

    @Override
    public final Thread newThread(Runnable command) {
        String name;
        switch (threadKind) {
            case 0:
                name = "dodo-rust-resolve";
                break;
            case 2:
                name = "dodo-diagnostics-reader";
                break;
            case 3:
                name = "dodo-diagnostics";
                break;
            case 4:
                name = "dodo-diagnostic-log";
                break;
            case 5:
                name = "dodo-diagnostics-http";
                break;
            case 6:
                name = "dodo-network-switch";
                break;
            case 7:
                name = "dodo-provider-command";
                break;
            case 8:
                name = "dodo-push";
                break;
            case 9:
                name = "dodo-ping-resolve";
                break;
            case 10:
                name = "dodo-new-core-probe";
                break;
            case 11:
                name = "dodo-provider-blocks";
                break;
            case 12:
                name = "provider-content";
                break;
            case 13:
                name = "dodo-key-replace";
                break;
            case 14:
                name = "dodo-logo-cache";
                break;
            case 15:
                name = "provider-timer";
                break;
            case 16:
                name = "provider-public-content";
                break;
            case 17:
                name = "dodo-rescue-resolve";
                break;
            case 18:
                name = "DoDoAlwaysOnConnect";
                break;
            case 19:
                name = "DoDoNorroFenControl";
                break;
            // Covers every kind without its own case, so values above 19 all share this name.
            default:
                name = "dodo-geo-retry";
                break;
        }
        // Every kind arrives here with a name set, and all of them get the same daemon flag.
        Thread thread = new Thread(command, name);
        thread.setDaemon(true);
        return thread;
    }
}
