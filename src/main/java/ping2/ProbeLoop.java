/*
 * Queue consumer for smart HTTP probing that takes items from a shared deque until its generation
 * stops being current or the work runs out. An IndexItem pings one target with "http_smart" and
 * that index's prepared configuration. A ResultItem is expanded by expandBatch into target
 * indices, which go back on the deque as IndexItems. The AtomicInteger counts items that are
 * queued or being handled, and it tells an idle loop whether more work can still arrive.
 */
package ping2;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.functions.Function2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ProbeLoop implements Runnable {
    public final ArrayList specs;
    public final LinkedBlockingDeque probes;
    public final int generation;
    public final AtomicInteger list;
    public final PingManager scheduler;
    public final PingPreparedConfiguration[] configurations;
    public final PingSettings config;
    public final Function2 callback;

    public ProbeLoop(PingManager pingManager, int i, ArrayList list, PingPreparedConfiguration[] preparedConfigurationArr, LinkedBlockingDeque linkedBlockingDeque, AtomicInteger atomicInteger, PingSettings pingSettings, Function2 function2) {
        this.scheduler = pingManager;
        this.generation = i;
        this.specs = list;
        this.configurations = preparedConfigurationArr;
        this.probes = linkedBlockingDeque;
        this.list = atomicInteger;
        this.config = pingSettings;
        this.callback = function2;
    }

    @Override
    public final void run() {
        try {
            Function2 function2 = this.callback;
            PingSettings pingSettings = this.config;
            LinkedBlockingDeque linkedBlockingDeque = this.probes;
            PingPreparedConfiguration[] configurations = this.configurations;
            while (true) {
                PingManager pingManager = this.scheduler;
                int i = this.generation;
                if (!pingManager.isCurrent(i)) {
                    return;
                }
                // A bounded wait instead of take() lets the loop recheck the generation about
                // every 100 ms.
                QueueItem item = (QueueItem) linkedBlockingDeque.poll(100, TimeUnit.MILLISECONDS);
                if (item == null) {
                    // nothing queued: stop once no queued work is outstanding
                    if (this.list.get() <= 0) {
                        return;
                    }
                    // Work is still outstanding, such as a ResultItem being expanded elsewhere, so
                    // keep waiting.
                    continue;
                }
                try {
                    if (item instanceof IndexItem) {
                        int index = ((IndexItem) item).index;
                        if (!pingManager.pingOne(i, (PingTarget) this.specs.get(index), "http_smart", pingSettings, configurations[index], function2)) {
                            return;
                        }
                    } else if (item instanceof ResultItem) {
                        for (Number number : (List<Number>) pingManager.expandBatch(i, this.specs, ((ResultItem) item).result, pingSettings, function2)) {
                            int index = number.intValue();
                            // The count is raised before the add, so a loop polling in between
                            // never sees zero while this index is pending.
                            this.list.incrementAndGet();
                            linkedBlockingDeque.add(new IndexItem(index));
                        }
                    } else {
                        throw new NoWhenBranchMatchedException();
                    }
                } finally {
                    // Each taken item is counted down exactly once, even on failure. Example: one
                    // queued ResultItem (count 1) expands to indices 4 and 7, raising the count to
                    // 3, and its finally brings it to 2. The two pings then bring it to 0, and the
                    // next empty poll exits.
                    this.list.decrementAndGet();
                }
            }
        } catch (InterruptedException e) {
            // Runnable.run cannot declare InterruptedException, so it is rethrown unchanged as an
            // unchecked throw.
            throw rethrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
