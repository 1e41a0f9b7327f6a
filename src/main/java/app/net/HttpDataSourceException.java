/*
 * Exception that carries an error code, passed to i_2, plus an int subtype; fromIOException maps
 * an IOException to a code. Each constructor turns a code of 2000 into 2001, though the
 * IOException constructor does so only when subtype is 1.
 */
package app.net;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;

import app.net.i_2;
import app.net.r_2;

public class HttpDataSourceException extends i_2 {
    public final int subtype;

    public HttpDataSourceException() {
        super(2008);
        this.subtype = 1;
    }

    /**
     * Order matters, since SocketTimeoutException (2002) is itself an InterruptedIOException
     * (1004). A message matching cleartext.*not permitted.* gives 2007 and returns an r_2;
     * anything else gives 2001. The mapped value becomes the error code, and type becomes the
     * subtype field.
     */
    public static HttpDataSourceException fromIOException(IOException iOException, int type) {
        int subtype;
        String message = iOException.getMessage();
        if (iOException instanceof SocketTimeoutException) {
            subtype = 2002;
        } else if (iOException instanceof InterruptedIOException) {
            subtype = 1004;
        } else if (message != null && H6.g_2.d0(message).matches("cleartext.*not permitted.*")) {
            subtype = 2007;
        } else {
            subtype = 2001;
        }
        if (subtype == 2007) {
            return new r_2("Cleartext HTTP traffic not permitted. See https://developer.android.com/guide/topics/media/issues/cleartext-not-permitted", iOException, 2007);
        }
        return new HttpDataSourceException(iOException, subtype, type);
    }

    public HttpDataSourceException(String str, int errorCode) {
        super(str, errorCode == 2000 ? 2001 : errorCode);
        this.subtype = 1;
    }

    public HttpDataSourceException(IOException iOException, int errorCode, int subtype) {
        super(iOException, errorCode == 2000 && subtype == 1 ? 2001 : errorCode);
        this.subtype = subtype;
    }

    public HttpDataSourceException(String str, IOException iOException, int errorCode) {
        super(str, iOException, errorCode == 2000 ? 2001 : errorCode);
        this.subtype = 1;
    }
}
