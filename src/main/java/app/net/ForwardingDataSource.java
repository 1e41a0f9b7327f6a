/*
 * Wraps another h and passes every call through to it. Along the way it counts the bytes returned
 * by read and remembers the Uri and map from the most recent call to h. bytesRead only grows in
 * this class.
 */
package app.net;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Map;

import p0.E_2;

import app.net.A_2;
import app.net.a_2;
import app.net.d_2;
import app.net.h;
import app.net.i_2;
import app.net.k_2;
import app.net.p_2;
import app.net.w_2;
import app.net.z_2;

public final class ForwardingDataSource implements h {
    public long bytesRead;
    public final h upstream;

    public Uri lastUri;

    public Map lastResponseHeaders = Collections.EMPTY_MAP;

    public ForwardingDataSource(h upstream) {
        upstream.getClass();
        this.upstream = upstream;
        this.lastUri = Uri.EMPTY;
    }

    @Override
    public final void close() throws a_2, d_2, p_2, HttpDataSourceException, w_2 {
        this.upstream.close();
    }

    @Override
    public final long h(k_2 spec) throws UnsupportedEncodingException, E_2, i_2 {
        h upstream = this.upstream;
        // Before delegating, lastUri takes spec.a and the map is emptied, so a failing call leaves
        // no values from an earlier one. The finally block then takes upstream's w(), when
        // non-null, and n(), whether the call returned or threw.
        this.lastUri = spec.a;
        this.lastResponseHeaders = Collections.EMPTY_MAP;
        try {
            return upstream.h(spec);
        } finally {
            Uri uri = upstream.w();
            if (uri != null) {
                this.lastUri = uri;
            }
            this.lastResponseHeaders = upstream.n();
        }
    }

    @Override
    public final void j(z_2 listener) {
        listener.getClass();
        this.upstream.j(listener);
    }

    @Override
    public final Map n() {
        return this.upstream.n();
    }

    @Override
    public final int read(byte[] buffer, int offset, int length) throws A_2, a_2, d_2, p_2, HttpDataSourceException, w_2 {
        int read = this.upstream.read(buffer, offset, length);
        // -1 is not counted, so reads of 100 and 50 followed by -1 leave bytesRead at 150.
        if (read != -1) {
            this.bytesRead += read;
        }
        return read;
    }

    @Override
    public final Uri w() {
        return this.upstream.w();
    }
}
