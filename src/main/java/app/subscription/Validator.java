/*
 * Walks a nested tree of maps and lists recursively and throws XrayRuntimeException(3) on any of
 * these: too much depth, too many nodes, an oversized or non-finite value, or a non-string map
 * key. Callers must use one instance per tree, because count and bytes accumulate across calls and
 * are never reset. Only strings, maps, lists, null, Boolean, Long and finite Double are accepted.
 */
package app.subscription;

import app.common.Utils;
import app.layout.XrayRuntimeException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

// Limits nesting depth, node count and string sizes; a lenient validator allows larger strings.
public final class Validator {
    public long bytes;
    public int count;
    public final boolean lenient;
    public final boolean outboundAware;

    /**
     * Bit 1 of mode selects lenient; the other bits are ignored and outbound handling stays off,
     * so Validator(2) is strict and not outbound-aware.
     */
    public Validator(int mode) {
        this((mode & 1) != 0, false);
    }

    public Validator(boolean lenient, boolean outboundAware) {
        this.lenient = lenient;
        this.outboundAware = outboundAware;
    }

    public final void validate(int depth, Object value) {
        // With a first call at depth 0, nesting levels 0 to 32 pass.
        if (depth > 32) {
            throw new XrayRuntimeException(3);
        }
        // Every value counts, map keys included, so a map with one entry uses three nodes.
        int nodes = this.count + 1;
        this.count = nodes;
        if (nodes > 32768) {
            throw new XrayRuntimeException(3);
        }
        if (value instanceof String) {
            int maxLength;
            boolean isLenient = this.lenient;
            if (!isLenient) {
                maxLength = 2097152;
            } else {
                maxLength = 8000000;
            }
            // Strict mode allows 2097152 characters per string and 4194304 bytes in total; lenient
            // raises these to 8000000 and 12000000.
            int maxTotal = !isLenient ? 4194304 : 12000000;
            String str = (String) value;
            if (str.length() > maxLength) {
                throw new XrayRuntimeException(3);
            }
            long length = SubscriptionProfiles.utf8ByteLength(str);
            long total = this.bytes + length;
            this.bytes = total;
            // The byte length is also checked against the character limit, so a string that passes
            // the character check can still fail here.
            if (length > maxLength || total > maxTotal) {
                throw new XrayRuntimeException(3);
            }
            return;
        }
        if (value instanceof Map) {
            if (this.outboundAware) {
                // A map with an "outbounds" key is measured by a fresh validator; only its byte total is added.
                Set keys = ((Map) value).keySet();
                if (!(keys instanceof Collection) || !((Collection) keys).isEmpty()) {
                    Iterator iterator = keys.iterator();
                    while (iterator.hasNext()) {
                        Object key = iterator.next();
                        if (key instanceof String && Utils.equalsLowercased((String) key, Locale.ROOT, "toLowerCase(...)", "outbounds")) {
                            // Mode 2 makes this pass strict with depth and node count starting
                            // over, so it throws on strict limits even when this validator is
                            // lenient.
                            Validator nested = new Validator(2);
                            nested.validate(0, value);
                            long total = this.bytes + nested.bytes;
                            this.bytes = total;
                            if (total > (this.lenient ? 12000000 : 4194304)) {
                                throw new XrayRuntimeException(3);
                            }
                            return;
                        }
                    }
                }
            }
            Set<Map.Entry> entries = ((Map) value).entrySet();
            int childDepth = depth + 1;
            for (Map.Entry entry : entries) {
                Object entryKey = entry.getKey();
                Object entryValue = entry.getValue();
                // A non-string key fails before its value is inspected.
                if (!(entryKey instanceof String)) {
                    throw new XrayRuntimeException(3);
                }
                validate(childDepth, entryKey);
                validate(childDepth, entryValue);
            }
            return;
        }
        if (value instanceof List) {
            Iterator items = ((List) value).iterator();
            while (items.hasNext()) {
                validate(depth + 1, items.next());
            }
            return;
        }
        if (value == null || (value instanceof Boolean) || (value instanceof Long)) {
            return;
        }
        // Integer and other Number types fail here; only Long and Double pass as numbers.
        if (!(value instanceof Double)) {
            throw new XrayRuntimeException(3);
        }
        Number number = (Number) value;
        // NaN and infinities are rejected even though they are Doubles.
        if (Double.isNaN(number.doubleValue()) || Double.isInfinite(number.doubleValue())) {
            throw new XrayRuntimeException(3);
        }
    }
}
