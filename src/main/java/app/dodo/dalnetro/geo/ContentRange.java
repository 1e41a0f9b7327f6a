/*
 * Immutable value for a checked partial response: the byte offset it starts at and the full
 * resource total, with equality and hash over both fields.
 */
package app.dodo.dalnetro.geo;

public final class ContentRange extends RangeResponse {
    public final long offset;
    public final long total;

    public ContentRange(long offset, long total) {
        this.offset = offset;
        this.total = total;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ContentRange)) return false;
        ContentRange append = (ContentRange) o;
        if (this.offset != append.offset) return false;
        if (this.total != append.total) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int i = Long.hashCode(this.offset);
        // Mixes offset times 31 with total, so swapping the two values usually changes the hash.
        return Long.hashCode(this.total) + (i * 31);
    }

    @Override
    public String toString() {
        return "Append(offset=" + this.offset + ", total=" + this.total + ")";
    }
}
