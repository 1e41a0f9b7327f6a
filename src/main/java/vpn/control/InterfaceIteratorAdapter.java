/*
 * Walks a list by index for libbox, serving as either a NetworkInterfaceIterator or a
 * StringIterator over the same cursor. The caller must check hasNext before each next, because
 * reading past the end throws from List.get.
 */
package vpn.control;

import io.nekohasekai.libbox.NetworkInterface;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.StringIterator;

import java.util.List;

public final class InterfaceIteratorAdapter implements NetworkInterfaceIterator, StringIterator {
    public int index;
    public final int kind;
    public final Object items;

    public InterfaceIteratorAdapter(int kind, List list) {
        this.kind = kind;
        this.items = list;
    }

    @Override
    public final boolean hasNext() {
        switch (this.kind) {
            case 0:
                return this.index < ((List) this.items).size();
            default:
                return this.index < ((List) this.items).size();
        }
    }

    @Override
    public int len() {
        return ((List) this.items).size();
    }

    // StringIterator's next(), whose name clashes with NetworkInterfaceIterator's next()
    public String nextString() {
        // Post-increment returns the current index and then advances it, so the first call reads
        // element 0.
        int i = this.index++;
        return (String) ((List) this.items).get(i);
    }

    @Override
    public NetworkInterface next() {
        int i = this.index++;
        return (NetworkInterface) ((List) this.items).get(i);
    }
}
