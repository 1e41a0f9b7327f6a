/*
 * Reads the MTU of the single tun inbound in a JSON configuration. It returns 1500 when there is
 * no such MTU, and it throws on a second tun inbound or on an MTU that is not an integer from 1280
 * to 1500.
 */
package dev.cydenor.flutter_v2ray_client.v2ray.utils;

import org.json.JSONObject;

/** Reads the native TUN MTU and rejects malformed native TUN inbounds. */
public abstract class DodoTunMtu {
    public static int fromConfiguration(final String configuration) {
        try {
            final var root = new JSONObject(configuration);
            final var inbounds = root.optJSONArray("inbounds");
            if (inbounds == null) return 1500;

            Integer mtu = null;
            var tunInbounds = 0;
            for (var index = 0; index < inbounds.length(); index++) {
                final var inbound = inbounds.optJSONObject(index);
                if (inbound == null ||
                        !"tun".equalsIgnoreCase(inbound.optString("protocol", ""))) {
                    continue;
                }
                tunInbounds++;
                if (tunInbounds > 1) {
                    throw new IllegalArgumentException("Multiple native TUN inbounds");
                }

                final var settings = inbound.optJSONObject("settings");
                // A tun inbound with no settings or no mtu keeps the default, but it still counts
                // toward the limit of one tun inbound.
                if (settings == null || !settings.has("mtu")) continue;
                final var rawMtu = settings.get("mtu");
                // A quoted "1400" fails because it is not a Number, and decimal forms such as
                // 1400.0 parse as Double and are refused.
                if (!(rawMtu instanceof Number) || rawMtu instanceof Float ||
                        rawMtu instanceof Double) {
                    throw new IllegalArgumentException("Invalid native TUN MTU");
                }
                // The range is checked on the long value, so a huge number such as 2^40 is
                // rejected instead of wrapping in the int cast.
                final var parsed = ((Number) rawMtu).longValue();
                if (parsed < 1_280 || parsed > 1_500) {
                    throw new IllegalArgumentException("Invalid native TUN MTU");
                }
                mtu = (int) parsed;
            }
            return mtu == null ? 1500 : mtu;
        } catch (final Throwable failure) {
            throw sneakyThrow(failure);
        }
    }

    /** Rethrows any throwable unchanged without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown)
            throws T {
        throw (T) thrown;
    }
}
