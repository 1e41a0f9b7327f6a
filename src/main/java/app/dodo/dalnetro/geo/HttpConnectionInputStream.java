/*
 * Ties an HTTP connection's lifetime to the stream read from it, so callers need only close the
 * stream.
 */
package app.dodo.dalnetro.geo;

import app.log.NetworkHelper;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Stream that owns an HttpURLConnection and disconnects it when the wrapped
 * input stream is closed; failures while closing the stream are swallowed.
 */
public final class HttpConnectionInputStream extends FilterInputStream {
    public final HttpURLConnection connection;

    public HttpConnectionInputStream(InputStream input, HttpURLConnection connection) {
        super(input);
        this.connection = connection;
    }

    @Override
    public void close() {
        try {
            super.close();
        } catch (Throwable e) {
            NetworkHelper.asFailure(e);
        }
        // Runs after super.close even when that failed, so the connection is released on every
        // close.
        this.connection.disconnect();
    }
}
