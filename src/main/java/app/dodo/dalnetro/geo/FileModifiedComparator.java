/*
 * Orders files by File.lastModified through ComposeUtils.compareNullable; a missing file reports 0
 * from lastModified.
 */
package app.dodo.dalnetro.geo;

import app.geo.install.ComposeUtils;
import java.io.File;
import java.util.Comparator;

public final class FileModifiedComparator implements Comparator<File> {
    @Override
    public int compare(File left, File right) {
        return ComposeUtils.compareNullable(left.lastModified(), right.lastModified());
    }
}
