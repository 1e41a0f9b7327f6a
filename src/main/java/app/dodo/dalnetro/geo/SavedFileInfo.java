/*
 * Value for a stored geo data file: its size in bytes and a millisecond save time, with equality
 * and hash over both fields.
 */
package app.dodo.dalnetro.geo;

public final class SavedFileInfo {
    public final long sizeBytes;
    /**
     * GeoFileStore fills this from the generation manifest's modification time, so every file of
     * one generation shares the same value.
     */
    public final long savedAtMillis;

    public SavedFileInfo(long sizeBytes, long savedAtMillis) {
        this.sizeBytes = sizeBytes;
        this.savedAtMillis = savedAtMillis;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof SavedFileInfo)) return false;
        SavedFileInfo savedFile = (SavedFileInfo) other;
        if (this.sizeBytes != savedFile.sizeBytes) return false;
        return this.savedAtMillis == savedFile.savedAtMillis;
    }

    @Override
    public int hashCode() {
        int result = Long.hashCode(this.sizeBytes);
        return Long.hashCode(this.savedAtMillis) + (result * 31);
    }

    @Override
    public String toString() {
        return "ProviderGeoSavedFile(sizeBytes=" + this.sizeBytes + ", savedAtMillis=" + this.savedAtMillis + ")";
    }
}
