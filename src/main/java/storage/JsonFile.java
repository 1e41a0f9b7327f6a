package storage;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A JSON manifest file and its parsed content (null when the file is missing or unreadable). */
public final class JsonFile {
    public final File file;
    public final Object content;

    public JsonFile(File file) {
        this.file = file;
        Object parsed = null;
        try {
            parsed = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (Exception ignored) {
        }
        this.content = parsed;
    }
}
