/*
 * A Clock task that closes an HttpURLConnection when invoked and returns Unit.INSTANCE. The mode
 * chosen at construction decides only how a failure in disconnect is handled.
 */
package app.layout;

import kotlin.Unit;
import app.log.NetworkHelper;
import kotlin.jvm.functions.Function0;

import java.net.HttpURLConnection;

public final class DisconnectTask implements Function0<Object> {
    public final int mode;
    /**
     * A null connection is caught in modes 0 and 2, because the dereference sits inside their try,
     * but it throws in every other mode.
     */
    public final HttpURLConnection connection;

    public DisconnectTask(Object context, HttpURLConnection connection, int mode) {
        this.mode = mode;
        this.connection = connection;
    }

    public DisconnectTask(HttpURLConnection connection, int mode) {
        this.mode = mode;
        this.connection = connection;
    }

    @Override
    public final Object invoke() {
        // Modes 0 and 2 catch any Throwable from disconnect, pass it to NetworkHelper.asFailure
        // and still return Unit. Mode 1 and every other value let the exception propagate to the
        // caller of invoke.
        switch (mode) {
            case 0: {
                HttpURLConnection connection = this.connection;
                {
                    try {
                        connection.disconnect();
                    } catch (Throwable th) {
                        NetworkHelper.asFailure(th);
                    }
                    return Unit.INSTANCE;
                }
            }

            case 1: {
                connection.disconnect();
                return Unit.INSTANCE;
            }
            case 2: {
                HttpURLConnection connection = this.connection;
                {
                    try {
                        connection.disconnect();
                    } catch (Throwable th) {
                        NetworkHelper.asFailure(th);
                    }
                    return Unit.INSTANCE;
                }
            }
            default: {
                connection.disconnect();
                return Unit.INSTANCE;
            }
        }
    }
}
