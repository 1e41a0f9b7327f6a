/*
 * Holds one ping request. Key, result callback and argument bundle are fixed, while label, the
 * closed flag and the pipe change later; the pipe is volatile so other threads see updates.
 */
package ping.support;

import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import io.flutter.plugin.common.MethodChannel;

public final class PingRequest {
    public final String key;
    public final MethodChannel.Result listener;
    public final Bundle extras;
    public java.lang.String label;
    public volatile ParcelFileDescriptor pipe;
    public boolean closed;

    public PingRequest(java.lang.String key, MethodChannel.Result listener, Bundle extras, java.lang.String label) {
        this.key = key;
        this.listener = listener;
        this.extras = extras;
        this.label = label;
    }
}
