/*
 * Fetch by URL with a linked map and a deadline, returning a SnapshotStream or throwing
 * IOException.
 */
package app.subscription;

import app.layout.SnapshotStream;
import java.io.IOException;
import java.util.LinkedHashMap;

public interface HttpFetcher2 {
    SnapshotStream fetch(String str, LinkedHashMap<String, String> linkedHashMap, long deadline) throws IOException;
}
