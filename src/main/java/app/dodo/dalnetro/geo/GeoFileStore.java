/*
 * Finds which stored generation of geo data is current and reports the size and save time of its
 * data files. A small pointer JSON names the generation by id. The id must match a lowercase-hex
 * pattern, so it holds no path separators, before it is used as a directory name. Any read or
 * parse failure, a missing manifest, or no usable pointer falls through to the same shared
 * fallback value.
 */
package app.dodo.dalnetro.geo;

import kotlin.collections.ArraysKt;
import kotlin.io.FilesKt;
import app.log.NetworkHelper;
import kotlin.text.Charsets;
import kotlin.text.Regex;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public abstract class GeoFileStore {
    public static final Regex GENERATION_ID_PATTERN = new Regex("^[a-f0-9]{64}-[a-f0-9]{64}$")
    ;

    public static Map loadSavedFiles(File root) {
        // The backup is tried first; a candidate must be a file of 1 to 4096 bytes.
        File currentFile = null;
        for (File file : ArraysKt.asList(new File[]{new File(root, "current.json.bak"), new File(root, "current.json")})) {
            if (!file.isFile()) continue;
            long length = file.length();
            // If neither candidate qualifies, currentFile stays null and the fallback is returned.
            if (1L <= length && length < 4097L) {
                currentFile = file;
                break;
            }
        }

        long savedAtMillis;
        String currentId;
        if (currentFile != null) {
            // Starting from "" means a missing key or a failed parse leaves an id that fails the
            // pattern check below.
            currentId = "";
            try {
                JSONObject currentJson = new JSONObject(FilesKt.readText(currentFile, Charsets.UTF_8));
                currentId = currentJson.optString("current", currentId);
            } catch (Throwable e) {
                // The exception is passed to NetworkHelper.asFailure and not rethrown.
                NetworkHelper.asFailure(e);
            }
            if (currentId != null && GENERATION_ID_PATTERN.matches(currentId)) {
                File genDir = new File(new File(root, "generations"), currentId);
                File manifest = new File(genDir, "manifest.json");
                if (manifest.isFile()) {
                    // The manifest's modification time becomes savedAtMillis for both data files.
                    savedAtMillis = manifest.lastModified();
                    Map files = new LinkedHashMap();
                    for (String name : ArraysKt.asList(new String[]{"geosite.dat", "geoip.dat"})) {
                        File datFile = new File(genDir, name);
                        if (datFile.isFile()) {
                            long len = datFile.length();
                            // Zero-length data files are left out, so the map may hold both names,
                            // one or none, in insertion order geosite then geoip.
                            if (len > 0L) {
                                files.put(name, new SavedFileInfo(len, savedAtMillis));
                            }
                        }
                    }
                    return files;
                }
            }
        }
        return java.util.Collections.emptyMap();
    }
}
