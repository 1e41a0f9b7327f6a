/*
 * Orders files by File.lastModified through compareValues; a missing file reports 0
 * from lastModified.
 */
package app.dodo.dalnetro.geo;

import kotlin.comparisons.ComparisonsKt;
import java.io.File;
import java.util.Comparator;

public final class FileModifiedComparator implements Comparator<File> {
    @Override
    public int compare(File left, File right) {
        return ComparisonsKt.compareValues(left.lastModified(), right.lastModified());
    }
}
