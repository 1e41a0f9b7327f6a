/*
 * Queue item naming one target by its index into ProbeLoop's target list.
 */
package ping2;

public final class IndexItem extends QueueItem {
    public final int index;

    public IndexItem(int i) {
        this.index = i;
    }
}
