/*
 * Match callback that marks the metadata when the matched span's text equals value, and otherwise
 * leaves the metadata untouched.
 */
package app.dodo.dalnetro.geo;

import android.text.TextUtils;
import scan.MatchCallback;
import scan.MatchMetadata;

public final class GeoTextMatchFilter implements MatchCallback {
    public final int kind;
    public String value;

    public GeoTextMatchFilter() {
        this.kind = 0;
    }

    public GeoTextMatchFilter(String str, int kind) {
        this.kind = kind;
        this.value = str;
    }

    @Override
    public Object getResult() {
        return this;
    }

    @Override
    public boolean handleMatch(CharSequence charSequence, int start, int end, MatchMetadata metadata) {
        // TextUtils.equals compares contents and treats two nulls as equal, but subSequence never
        // yields null, so a null value never matches a span.
        if (TextUtils.equals(charSequence.subSequence(start, end), this.value)) {
            // Keep the two low bits and set the marker bit.
            int markBit = 4;
            // For example, flags 11 (binary 1011) becomes 4 | 3 = 7, which drops bit 8.
            metadata.flags = markBit | (metadata.flags & 3);
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        switch (kind) {
            case 1:
                // With value ru this yields <ru>.
                return "<" + this.value + ">";
            default:
                return super.toString();
        }
    }
}
