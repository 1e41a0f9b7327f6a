/*
 * Bundles an input stream with a version, a metadata map and a releaser callback; closing shuts
 * the stream first and then runs the releaser.
 */
package app.layout;

import app.log.NetworkHelper;
import kotlin.jvm.functions.Function0;
import java.io.Closeable;
import java.io.InputStream;
import java.util.LinkedHashMap;

public final class SnapshotStream implements Closeable {
    public final int kind;
    public final int version;
    public final LinkedHashMap metadata;
    public final InputStream stream;
    public final Function0<?> releaser;

    /**
     * The constructor takes the version first and the kind last.
     */
    public SnapshotStream(int version, LinkedHashMap metadata, InputStream stream, Function0<?> releaser, int kind) {
        this.kind = kind;
        this.version = version;
        this.metadata = metadata;
        this.stream = stream;
        this.releaser = releaser;
    }

    @Override
    public final void close() {
        // Kind 0 casts the releaser to DisconnectTask before invoking it; every other kind calls
        // invoke on the Clock directly, and otherwise the two branches do the same.
        switch (kind) {
            case 0: {
                try {
                    // A null stream is allowed; then only the releaser runs.
                    if (stream != null) {
                        stream.close();
                    }
                } catch (Throwable th) {
                    // A failing close is caught and passed to NetworkHelper.asFailure rather than
                    // rethrown by this block, so control still reaches the releaser call below.
                    NetworkHelper.asFailure(th);
                }
                ((DisconnectTask) releaser).invoke();
                break;
            }
            default: {
                try {
                    if (stream != null) {
                        stream.close();
                    }
                } catch (Throwable th) {
                    NetworkHelper.asFailure(th);
                }
                releaser.invoke();
                break;
            }
        }
    }
}
