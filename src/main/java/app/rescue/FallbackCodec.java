/*
 * Five separate instances of one stateless subclass of AppUtils. They differ only by identity, and
 * all behavior comes from AppUtils.
 */
package app.rescue;

import e3.AppUtils;

public final class FallbackCodec extends AppUtils {
    public static final FallbackCodec base64Codec = new FallbackCodec();
    public static final FallbackCodec hex = new FallbackCodec();
    public static final FallbackCodec plainCodec = new FallbackCodec();
    public static final FallbackCodec rawCodec = new FallbackCodec();
    public static final FallbackCodec textCodec = new FallbackCodec();
}
