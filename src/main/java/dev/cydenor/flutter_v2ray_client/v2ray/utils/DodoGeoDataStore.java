/*
 * Keeps verified generations of the two geo data files under the app's files directory and chooses
 * which one the core reads. Each generation sits in a directory named by the pair of SHA-256
 * hashes its manifest lists. The static entry points build a Store per call, and every Store
 * operation runs under a process-wide monitor plus an exclusive lock on store.lock. Files reach a
 * generation only through publish, which copies into a .prepare- directory, checks size and hash,
 * writes the manifest and renames the directory into place. A JSON pointer file names the current
 * and previous generation, and the core holds a shared lock on a generation's .lease file that
 * deletion must first take exclusively.
 */
package dev.cydenor.flutter_v2ray_client.v2ray.utils;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DodoGeoDataStore {
    /**
     * The order matters: Manifest.parse builds the generation id from the first entry's hash and
     * then the second's, and every copy and verify loop walks this array.
     */
    static final String[] DATA_FILES = {"geoip.dat", "geosite.dat"};
    /**
     * Serializes all Store operations in this process, while the file lock in locked covers other
     * processes; coreLease is only read or replaced while this monitor is held.
     */
    private static final Object PROCESS_MONITOR = new Object();
    /**
     * Lease on the generation handed to the core; once set, resolveForCore keeps returning that
     * generation until releaseCoreLease closes it.
     */
    private static CoreLease coreLease;

    /**
     * Errors carry only a short geo_ code as their message; locked passes such messages through
     * and turns any other IOException into geo_storage_io.
     */
    private static IOException failure(String code) {
        return new IOException(code);
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Callers write throw sneakyThrow(...) so the compiler sees a terminating statement; the
        // method itself never returns normally.
        throw (T) thrown;
    }

    /**
     * Reads the whole stream into memory but fails as soon as the accumulated size would pass max;
     * with max 4096, a single 5000-byte read fails before anything is written.
     */
    private static byte[] readBounded(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            if (out.size() + n > max) {
                throw failure("geo_manifest_invalid");
            }
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Decodes the bytes as UTF-8, and any parse error becomes geo_manifest_invalid.
     */
    private static JSONObject parseObject(byte[] bytes) throws IOException {
        try {
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (JSONException error) {
            throw failure("geo_manifest_invalid");
        }
    }

    /** Rejects paths that resolve through a link, including dangling links that do not "exist". */
    private static void requireUnaliased(File path) {
        try {
            // The canonical form must equal the absolute form, so a symlink or dot segment
            // anywhere in the existing prefix of the path fails.
            if (!path.getCanonicalFile().equals(path.getAbsoluteFile())) {
                throw failure("geo_path_invalid");
            }
            // The canonical check cannot see a link whose target is missing, because exists()
            // follows links and reports false. So each missing component is looked up by name in
            // its parent's listing, walking upward; a name that is listed but does not exist is a
            // dangling link.
            File current = path.getAbsoluteFile();
            while (current != null && !current.exists()) {
                File parent = current.getParentFile();
                if (parent != null && parent.isDirectory()) {
                    String[] children = parent.list();
                    if (children == null) {
                        throw failure("geo_storage_io");
                    }
                    for (String child : children) {
                        if (child.equals(current.getName())) {
                            throw failure("geo_path_invalid");
                        }
                    }
                }
                current = parent;
            }
        } catch (Throwable error) {
            // IOExceptions are rethrown unchanged so callers still see the geo_ code, even though
            // this method declares none.
            throw sneakyThrow(error);
        }
    }

    private static void requireDirectory(File path) throws IOException {
        // Checking before creation keeps mkdirs from creating through a link, and checking again
        // afterwards catches a link swapped in meanwhile.
        requireUnaliased(path);
        if (!path.exists() && !path.mkdirs()) {
            throw failure("geo_storage_io");
        }
        if (!path.isDirectory()) {
            throw failure("geo_storage_io");
        }
        requireUnaliased(path);
    }

    private static MessageDigest sha256() throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw failure("geo_integrity");
        }
    }

    private static String hex(byte[] bytes) {
        // Writes two lowercase hex digits per byte, the same form Manifest.parse stores, so
        // digests can be compared as plain strings.
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            out.append(String.format(Locale.US, "%02x", value & 0xff));
        }
        return out.toString();
    }

    private static String expectedSha(DodoGeoDataStore.Manifest manifest, String file) throws IOException {
        // Reads from the manifest's json; a missing entry or field maps to geo_manifest_invalid.
        try {
            return manifest.json.getJSONObject("files").getJSONObject(file).getString("sha256");
        } catch (JSONException error) {
            throw failure("geo_manifest_invalid");
        }
    }

    private static long expectedSize(DodoGeoDataStore.Manifest manifest, String file) throws IOException {
        try {
            return manifest.json.getJSONObject("files").getJSONObject(file).getLong("size");
        } catch (JSONException error) {
            throw failure("geo_manifest_invalid");
        }
    }

    /**
     * Checks an existing file against its manifest entry: it must be a regular, unaliased file
     * whose length, streamed byte count and SHA-256 all match. The length check fails fast before
     * hashing, and the running total also catches a file that grows while it is read.
     */
    private static void verifyDataFile(File file, DodoGeoDataStore.Manifest manifest, String name)
            throws IOException {
        requireUnaliased(file);
        if (!file.isFile()) {
            throw failure("geo_integrity");
        }
        long size = expectedSize(manifest, name);
        if (file.length() != size) {
            throw failure("geo_integrity");
        }
        try (InputStream input = new FileInputStream(file)) {
            MessageDigest digest = sha256();
            byte[] buffer = new byte[32768];
            long total = 0;
            for (int n; (n = input.read(buffer)) != -1; ) {
                total += n;
                // The 64 MiB cap is the same upper bound Manifest.parse places on declared sizes.
                if (total > size || total > 64L * 1024 * 1024) {
                    throw failure("geo_integrity");
                }
                digest.update(buffer, 0, n);
            }
            if (total != size || !hex(digest.digest()).equals(expectedSha(manifest, name))) {
                throw failure("geo_integrity");
            }
        }
    }

    /**
     * Streams input to destination while hashing it, and fails as soon as more bytes arrive than
     * the manifest size or 64 MiB, so an oversized source is never written in full. The fd sync
     * before close makes the data durable before publish renames the directory holding it.
     */
    private static void copyVerified(InputStream input, File destination, Manifest manifest, String file)
            throws IOException {
        requireUnaliased(destination);
        MessageDigest digest = sha256();
        long size = expectedSize(manifest, file);
        try (FileOutputStream output = new FileOutputStream(destination)) {
            byte[] buffer = new byte[32768];
            long total = 0;
            for (int n; (n = input.read(buffer)) != -1; ) {
                total += n;
                if (total > size || total > 64L * 1024 * 1024) {
                    throw failure("geo_integrity");
                }
                output.write(buffer, 0, n);
                digest.update(buffer, 0, n);
            }
            if (total != size || !hex(digest.digest()).equals(expectedSha(manifest, file))) {
                throw failure("geo_integrity");
            }
            output.getFD().sync();
        }
    }

    /**
     * A non-empty provider id routes to DodoProviderGeoDataStore; a null or empty id uses this
     * class's default store.
     */
    public static String resolveForCore(Context context, String providerId) {
        if (providerId != null && !providerId.isEmpty()) {
            return DodoProviderGeoDataStore.resolveForCore(context, providerId);
        }
        return resolveForCore(context);
    }

    /**
     * Returns the path the core should read and, on the first call, takes the process-wide core
     * lease on it.
     */
    public static String resolveForCore(Context context) {
        return store(context).resolveForCore();
    }

    public static String bundledForCore(Context context) {
        return store(context).bundledDirectory();
    }

    /**
     * copyIp and copySite choose which of geoip.dat and geosite.dat are copied from the selected
     * generation into target.
     */
    public static void copyDefaults(Context context, File target, boolean copyIp, boolean copySite) {
        store(context).copySelectedFiles(target, copyIp, copySite);
    }

    public static void ensureBundled(Context context) {
        store(context).ensureBundled();
    }

    public static JSONObject install(Context context, File staging, JSONObject manifest) {
        return store(context).install(staging, manifest);
    }

    public static JSONObject rollback(Context context) {
        return store(context).rollback();
    }

    public static JSONObject status(Context context) {
        return store(context).status();
    }

    /**
     * Closing releases the shared lock on the generation's .lease file. Afterwards deleteUnleased
     * may remove that generation, and the next resolveForCore selects afresh.
     */
    public static void releaseCoreLease() {
        synchronized (PROCESS_MONITOR) {
            CoreLease lease = coreLease;
            if (lease != null) {
                lease.close();
                coreLease = null;
            }
        }
    }

    /**
     * A fresh Store is built on each call, so the bundled manifest is reparsed from assets; state
     * that must outlive a call lives on disk or in coreLease.
     */
    private static Store store(Context context) {
        File root = root(context);
        return new Store(
                root,
                name -> context.getAssets().open(name),
                new AndroidPointerStore(new File(root, "current.json"))
        );
    }

    private static void deleteNoFollow(File file) throws IOException {
        // Recurses only into real directories: a link's canonical form differs from its absolute
        // form, so the link itself is deleted and not its target's contents. A false return from
        // delete is tolerated when the file is already gone.
        if (file.getCanonicalFile().equals(file.getAbsoluteFile()) && file.isDirectory()) {
            File[] children = file.listFiles();
            if (children == null) {
                throw failure("geo_storage_io");
            }
            for (File child : children) {
                deleteNoFollow(child);
            }
        }
        if (!file.delete() && file.exists()) {
            throw failure("geo_storage_io");
        }
    }

    private static boolean validId(String value) {
        // A generation id is two 64-character lowercase hex SHA-256 values joined by a hyphen, in
        // DATA_FILES order; null or any other value never names a directory.
        return value != null && value.matches("[a-f0-9]{64}-[a-f0-9]{64}");
    }

    public static File root(Context context) {
        try {
            // The files directory is canonicalized once, so later link checks under root compare
            // against a base without links.
            return new File(context.getFilesDir().getCanonicalFile(), "dodo-geodata");
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    private static void writeSynced(File file, byte[] bytes) throws IOException {
        // Syncs before close so manifest.json is on disk before publish renames the directory.
        requireUnaliased(file);
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(bytes);
            output.getFD().sync();
        }
    }

    /**
     * The id comes only from the file hashes, so two manifests that differ only in release or tags
     * share an id; callers compare the full json text where that matters.
     */
    public static final class Manifest {
        final String id;
        final JSONObject json;

        public Manifest(JSONObject json, String id) {
            this.json = json;
            this.id = id;
        }

        /**
         * Validates and normalizes a manifest into a private copy. Serializing and reparsing caps
         * the size at 512 KiB and keeps the caller's object untouched by the puts below. schema
         * must be numerically 1, source must equal expectedSource, release must be non-blank and
         * at most 256 characters, and files must hold exactly the two DATA_FILES entries.
         */
        public static Manifest parse(JSONObject json, String expectedSource) throws IOException {
            if (json == null) {
                throw failure("geo_manifest_invalid");
            }
            try {
                byte[] serialized = json.toString().getBytes(StandardCharsets.UTF_8);
                if (serialized.length > 512 * 1024) {
                    throw failure("geo_manifest_invalid");
                }
                JSONObject value = new JSONObject(new String(serialized, StandardCharsets.UTF_8));
                Object schema = value.get("schema");
                String release = value.getString("release");
                // The comparison is numeric, so a schema of 1 and of 1.0 both pass, while a string
                // "1" fails the instanceof check.
                if (!(schema instanceof Number) || ((Number) schema).doubleValue() != 1.0
                        || !expectedSource.equals(value.getString("source")) || release.trim().isEmpty()
                        || release.length() > 256) {
                    throw failure("geo_manifest_invalid");
                }
                JSONObject files = value.getJSONObject("files");
                // Because the count must match and both names are looked up below, no extra file
                // names can slip in.
                if (files.length() != DATA_FILES.length) {
                    throw failure("geo_manifest_invalid");
                }
                List<String> identity = new ArrayList<>();
                for (String file : DATA_FILES) {
                    JSONObject item = files.getJSONObject(file);
                    String hash = item.getString("sha256").toLowerCase(Locale.US);
                    Object size = item.get("size");
                    // size must be a whole number from 1 to 64 MiB: 2.5 fails because 2.5 differs
                    // from its long value 2, while 2.0 passes.
                    if (!hash.matches("[a-f0-9]{64}") || !(size instanceof Number)
                            || ((Number) size).doubleValue() != ((Number) size).longValue()
                            || ((Number) size).longValue() < 1 || ((Number) size).longValue() > 64L * 1024 * 1024) {
                        throw failure("geo_manifest_invalid");
                    }
                    // tags and attributes only have to exist with the right type; their contents
                    // are not checked.
                    item.getJSONArray("tags");
                    item.getJSONObject("attributes");
                    // Writes back the lowercased hash and a long size, so the stored manifest.json
                    // carries one hash case and one numeric form.
                    item.put("sha256", hash);
                    item.put("size", ((Number) size).longValue());
                    identity.add(hash);
                }
                // With hash A for geoip.dat and hash B for geosite.dat, the id is A-B, which is
                // also the generation's directory name.
                return new Manifest(value, identity.get(0) + "-" + identity.get(1));
            } catch (JSONException error) {
                throw failure("geo_manifest_invalid");
            }
        }
    }

    /**
     * Either field may be null; readPointer replaces any value that fails validId with null.
     */
    public static final class Pointer {
        final String current;
        final String previous;

        public Pointer(String current, String previous) {
            this.current = current;
            this.previous = previous;
        }
    }

    public interface IOOperation<T> {
        T run() throws IOException;
    }

    public interface PointerStore {
        String read() throws IOException;

        void write(String value) throws IOException;
    }

    /**
     * Opens a data file or manifest by name; the Android store reads app assets, while install
     * reads from the staging directory.
     */
    public interface AssetSource {
        InputStream open(String file) throws IOException;
    }

    /**
     * Pairs a generation directory with the manifest read from it; verifyGeneration builds one
     * only after every data file has passed verifyDataFile.
     */
    public static final class Selection {
        final File directory;
        final Manifest manifest;

        public Selection(File directory, Manifest manifest) {
            this.directory = directory;
            this.manifest = manifest;
        }
    }

    /**
     * Persists the pointer JSON through AtomicFile, which keeps .new and .bak side files next to
     * the base; those names are also checked for links.
     */
    public static final class AndroidPointerStore implements PointerStore {
        private final File base;
        private final AtomicFile atomic;

        public AndroidPointerStore(File base) {
            this.base = base;
            this.atomic = new AtomicFile(base);
        }

        private void checkPaths() {
            requireUnaliased(base);
            requireUnaliased(new File(base.getPath() + ".bak"));
            requireUnaliased(new File(base.getPath() + ".new"));
        }

        @Override
        public String read() throws IOException {
            checkPaths();
            // With neither a base file nor a backup there is no pointer yet, so readPointer
            // returns an empty Pointer and ensureBundledLocked then sets one.
            if (!base.exists() && !new File(base.getPath() + ".bak").exists()) {
                return null;
            }
            try (InputStream input = atomic.openRead()) {
                // The pointer is capped at 4096 bytes; a larger file fails in readBounded with
                // geo_manifest_invalid.
                return new String(readBounded(input, 4096), StandardCharsets.UTF_8);
            }
        }

        @Override
        public void write(String value) throws IOException {
            checkPaths();
            FileOutputStream output = null;
            try {
                output = atomic.startWrite();
                output.write(value.getBytes(StandardCharsets.UTF_8));
                atomic.finishWrite(output);
            } catch (IOException error) {
                // failWrite discards the partial new file so the previous pointer stays readable.
                if (output != null) atomic.failWrite(output);
                throw failure("geo_storage_io");
            }
        }
    }

    /**
     * A shared lock over the whole .lease file of one generation, held open while the core uses
     * that generation. Several shared holders can coexist, but deleteUnleased's exclusive tryLock
     * fails while any of them remains.
     */
    public static final class CoreLease {
        final File storeRoot;
        final String generation;
        private final RandomAccessFile file;
        private final FileLock lock;

        private CoreLease(File storeRoot, String generation, RandomAccessFile file, FileLock lock) {
            this.storeRoot = storeRoot;
            this.generation = generation;
            this.file = file;
            this.lock = lock;
        }

        public static CoreLease acquire(File storeRoot, String generation, File directory) throws IOException {
            File leaseFile = new File(directory, ".lease");
            requireUnaliased(leaseFile);
            RandomAccessFile file = new RandomAccessFile(leaseFile, "rw");
            try {
                // This is a blocking lock. If it throws, the file is closed and the error becomes
                // geo_storage_busy.
                return new CoreLease(storeRoot, generation, file, file.getChannel().lock(0, Long.MAX_VALUE, true));
            } catch (IOException | RuntimeException error) {
                file.close();
                throw failure("geo_storage_busy");
            }
        }

        public void close() {
            // Each step swallows its own error, so the file is still closed when releasing the
            // lock fails.
            try {
                lock.release();
            } catch (IOException ignored) {
            }
            try {
                file.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Works on one store root: generations/ holds published generations, staging/ holds
     * directories supplied to install, and store.lock serializes processes. bundled caches the
     * asset manifest for this instance only.
     */
    public static final class Store {
        private final File directory;
        private final File generations;
        private final AssetSource assets;
        private final PointerStore pointer;
        private final String expectedSource;
        private final boolean useBundled;
        private Manifest bundled;

        public Store(File root, AssetSource assets, PointerStore pointer) {
            // The default store enables bundled assets and uses the default expected source.
            this(root, assets, pointer, "Loyalsoldier/v2ray-rules-dat", true);
        }

        public Store(
                File root,
                AssetSource assets,
                PointerStore pointer,
                String expectedSource,
                boolean useBundled
        ) {
            // The root is stored as an absolute path and checked for links here; locked checks it
            // again on every operation.
            this.directory = root.getAbsoluteFile();
            requireUnaliased(this.directory);
            this.generations = new File(directory, "generations");
            this.assets = assets;
            this.pointer = pointer;
            this.expectedSource = expectedSource;
            this.useBundled = useBundled;
        }

        public JSONObject status() {
            return locked(() -> {
                ensureBundledLocked();
                return statusLocked();
            });
        }

        public void ensureBundled() {
            locked(() -> {
                ensureBundledLocked();
                return null;
            });
        }

        public JSONObject install(File staging, JSONObject manifest) {
            // Parsing the manifest and verifying the staged files come first, so a bad upload
            // changes nothing on disk. Then a verified copy is published into generations and the
            // pointer moves. A new id makes the old current the previous; reinstalling the current
            // id keeps the existing previous, so rollback still has a target.
            return locked(() -> {
                Manifest parsed = Manifest.parse(manifest, expectedSource);
                File stagingPath = validatedStaging(staging);
                for (String file : DATA_FILES) {
                    verifyDataFile(new File(stagingPath, file), parsed, file);
                }
                ensureBundledLocked();
                Pointer before = readPointer();
                Selection current = selectOptional(before);
                publish(parsed, name -> new FileInputStream(new File(stagingPath, name)), before);
                if (current == null || !parsed.id.equals(current.manifest.id)) {
                    writePointer(new Pointer(parsed.id, current == null ? null : current.manifest.id));
                } else {
                    writePointer(new Pointer(parsed.id, before.previous));
                }
                // Runs after the pointer update, so a generation that just lost its previous role
                // can be removed, with no room reserved.
                collect(readPointer(), 0);
                return statusLocked();
            });
        }

        public JSONObject rollback() {
            // Swaps current and previous, so a second rollback returns to where the first started.
            // It fails with geo_no_previous when previous is missing, fails verification or equals
            // the selected generation.
            return locked(() -> {
                ensureBundledLocked();
                Pointer before = readPointer();
                Selection previous = verifyGeneration(before.previous);
                Selection current = select(before);
                if (previous == null || previous.manifest.id.equals(current.manifest.id)) {
                    throw failure("geo_no_previous");
                }
                writePointer(new Pointer(previous.manifest.id, current.manifest.id));
                return statusLocked();
            });
        }

        public String resolveForCore() {
            // The first call selects the pointer's generation and leases it. Later calls in this
            // process return the leased generation, as long as it still verifies, even if install
            // has moved the pointer since. A lease held for a different store root fails with
            // geo_storage_busy.
            return locked(() -> {
                ensureBundledLocked();
                if (coreLease != null) {
                    if (!coreLease.storeRoot.equals(directory)) {
                        throw failure("geo_storage_busy");
                    }
                    Selection selection = verifyGeneration(coreLease.generation);
                    if (selection == null) {
                        throw failure("geo_integrity");
                    }
                    return selection.directory.getAbsolutePath();
                }
                Selection selection = select(readPointer());
                coreLease = CoreLease.acquire(directory, selection.manifest.id, selection.directory);
                return selection.directory.getAbsolutePath();
            });
        }

        public boolean clearUnleased() {
            // Returns false while this process holds a lease in this store, or when a generation's
            // lease cannot be taken. Only once every generation is gone does it reset the pointer
            // and empty staging.
            return locked(() -> {
                if (coreLease != null && coreLease.storeRoot.equals(directory)) {
                    return false;
                }
                for (File generation : generationDirectories()) {
                    if (!deleteUnleased(generation)) {
                        return false;
                    }
                }
                writePointer(new Pointer(null, null));
                File[] staging = new File(directory, "staging").listFiles();
                if (staging == null) {
                    throw failure("geo_storage_io");
                }
                for (File entry : staging) {
                    deleteNoFollow(entry);
                }
                return true;
            });
        }

        public String bundledDirectory() {
            // Returns null when bundled assets are disabled or when the bundled generation fails
            // verification.
            return locked(() -> {
                ensureBundledLocked();
                if (bundled == null) {
                    return null;
                }
                Selection selection = verifyGeneration(bundled.id);
                return selection == null ? null : selection.directory.getAbsolutePath();
            });
        }

        public void copySelectedFiles(File target, boolean copyIp, boolean copySite) {
            // Copies from the generation that select picks, hashing again while copying, so target
            // receives files that match that manifest even if the files changed on disk after
            // verification.
            locked(() -> {
                ensureBundledLocked();
                requireDirectory(target);
                Selection selection = select(readPointer());
                for (String file : DATA_FILES) {
                    if (("geoip.dat".equals(file) && !copyIp)
                            || ("geosite.dat".equals(file) && !copySite)) {
                        continue;
                    }
                    try (InputStream input = new FileInputStream(new File(selection.directory, file))) {
                        copyVerified(input, new File(target, file), selection.manifest, file);
                    }
                }
                return null;
            });
        }

        /** Runs the operation under the process monitor and an exclusive file lock on the store. */
        private <T> T locked(IOOperation<T> operation) {
            // The store directories are ensured on every call. Under the exclusive lock, leftover
            // .prepare- directories are removed and then the operation runs. Errors whose message
            // is a geo_ code pass through unchanged; any other IOException becomes geo_storage_io,
            // and everything escapes unchecked.
            try {
                synchronized (PROCESS_MONITOR) {
                    requireDirectory(directory);
                    requireDirectory(generations);
                    requireDirectory(new File(directory, "staging"));
                    File lockPath = new File(directory, "store.lock");
                    requireUnaliased(lockPath);
                    try (
                            RandomAccessFile lockFile = new RandomAccessFile(lockPath, "rw");
                            FileChannel channel = lockFile.getChannel();
                            FileLock ignored = channel.lock()
                    ) {
                        cleanupPrepared();
                        return operation.run();
                    } catch (IOException error) {
                        String message = error.getMessage();
                        if (message != null && message.matches("geo_[a-z_]+")) {
                            throw error;
                        }
                        throw failure("geo_storage_io");
                    }
                }
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }

        /**
         * Deletes every .prepare- directory. Only publish creates them, and it does so under the
         * same lock, so any found here were left by an interrupted publish.
         */
        private void cleanupPrepared() throws IOException {
            File[] children = generations.listFiles();
            if (children == null) {
                throw failure("geo_storage_io");
            }
            for (File child : children) {
                if (child.getName().startsWith(".prepare-")) {
                    deleteNoFollow(child);
                }
            }
        }

        /**
         * Makes sure the bundled generation exists on disk and the pointer is not empty. The asset
         * manifest is parsed once per Store. If its generation is missing, fails verification or
         * holds different manifest text, it is rebuilt from assets.
         */
        private void ensureBundledLocked() throws IOException {
            if (!useBundled) return;
            if (bundled == null) {
                try (InputStream input = assets.open("dodo-geodata-manifest.json")) {
                    bundled = Manifest.parse(parseObject(readBounded(input, 512 * 1024)), expectedSource);
                }
            }
            Selection existing = verifyGeneration(bundled.id);
            // The same id with different text, such as a changed release with identical hashes,
            // forces a rebuild so the stored manifest.json matches the bundled one.
            if (existing == null || !existing.manifest.json.toString().equals(bundled.json.toString())) {
                File directory = new File(generations, bundled.id);
                if (directory.exists() && !deleteUnleased(directory)) {
                    throw failure("geo_storage_busy");
                }
                publish(bundled, assets, readPointer());
            }
            Pointer current = readPointer();
            // A pointer of {current: null, previous: X} with X valid becomes {current: X,
            // previous: bundled}; with X invalid it becomes {current: bundled, previous: null}.
            if (current.current == null) {
                Selection previous = verifyGeneration(current.previous);
                String initial = previous == null ? bundled.id : previous.manifest.id;
                writePointer(new Pointer(initial, initial.equals(bundled.id) ? null : bundled.id));
            }
        }

        /** Copies and verifies a generation into a temporary directory, then renames it into place. */
        private void publish(Manifest manifest, AssetSource source, Pointer pointer) throws IOException {
            // Returns early when a valid generation with this id already exists. Otherwise it
            // removes a broken directory of that name and builds the new one inside generations,
            // so the rename stays within one directory and the id directory only ever appears
            // complete.
            File target = new File(generations, manifest.id);
            Selection existing = verifyGeneration(manifest.id);
            if (existing != null && existing.manifest.json.toString().equals(manifest.json.toString())) {
                return;
            }
            if (target.exists() && !deleteUnleased(target)) {
                throw failure("geo_storage_busy");
            }
            // reserve 1 counts the generation about to be added against the limit of 8.
            collect(pointer, 1);
            File staging = new File(generations, ".prepare-" + UUID.randomUUID());
            requireDirectory(staging);
            try {
                for (String file : DATA_FILES) {
                    try (InputStream input = source.open(file)) {
                        copyVerified(input, new File(staging, file), manifest, file);
                    }
                }
                writeSynced(new File(staging, "manifest.json"), manifest.json.toString().getBytes(StandardCharsets.UTF_8));
                if (!staging.renameTo(target)) {
                    throw failure("geo_storage_io");
                }
            } catch (Throwable error) {
                // Any failure, unchecked ones included, removes the half-built .prepare- directory
                // before rethrowing.
                deleteNoFollow(staging);
                throw error;
            }
        }

        /** Removes unreferenced, unleased generations, oldest first, keeping at most 8 including the reserve. */
        private void collect(Pointer pointer, int reserve) throws IOException {
            // Protected ids are the pointer's current and previous plus the bundled id; null
            // entries in the set match no directory. The list still counts protected and leased
            // generations. With 9 generations, 3 protected and 2 leased, the other 4 are deleted
            // and 5 remain; 5 plus a reserve of 1 is 6, within 8.
            Set<String> protected_ = new HashSet<>();
            protected_.add(pointer.current);
            protected_.add(pointer.previous);
            if (bundled != null) protected_.add(bundled.id);
            List<File> unprotected = generationDirectories();
            unprotected.sort(Comparator.comparingLong(File::lastModified));
            for (File candidate : new ArrayList<>(unprotected)) {
                if (!protected_.contains(candidate.getName()) && deleteUnleased(candidate)) {
                    unprotected.remove(candidate);
                }
            }
            if (unprotected.size() + reserve > 8) {
                throw failure("geo_storage_busy");
            }
        }

        /** Deletes a generation only if no core process holds its lease file. */
        private boolean deleteUnleased(File generation) throws IOException {
            // A missing generation counts as deleted. Opening the file in rw mode creates .lease
            // if it is absent. tryLock is exclusive, so it returns null while another process
            // holds a shared core lease; OverlappingFileLockException means this JVM already holds
            // a lock on the file, such as coreLease.
            requireUnaliased(generation);
            if (!generation.exists()) {
                return true;
            }
            if (coreLease != null && coreLease.storeRoot.equals(directory)
                    && coreLease.generation.equals(generation.getName())) {
                return false;
            }
            File leaseFile = new File(generation, ".lease");
            requireUnaliased(leaseFile);
            try (
                    RandomAccessFile file = new RandomAccessFile(leaseFile, "rw");
                    FileChannel channel = file.getChannel()
            ) {
                FileLock lock;
                try {
                    lock = channel.tryLock();
                } catch (OverlappingFileLockException ignored) {
                    return false;
                }
                if (lock == null) {
                    return false;
                }
                try {
                    deleteNoFollow(generation);
                } finally {
                    lock.release();
                }
                return true;
            }
        }

        private Selection select(Pointer pointer) throws IOException {
            // Like selectOptional, but an empty result fails: geo_integrity when bundled assets
            // are used, geo_provider_missing otherwise.
            Selection selection = selectOptional(pointer);
            if (selection == null) {
                throw failure(useBundled ? "geo_integrity" : "geo_provider_missing");
            }
            return selection;
        }

        private Selection selectOptional(Pointer pointer) {
            // The fallback order is current, then previous, then the bundled generation, each
            // fully verified.
            Selection selection = verifyGeneration(pointer.current);
            if (selection == null) selection = verifyGeneration(pointer.previous);
            if (selection == null && bundled != null) selection = verifyGeneration(bundled.id);
            return selection;
        }

        /**
         * Returns null instead of throwing for an invalid id, a link, a missing file, a bad
         * manifest or a hash mismatch, so callers treat corruption as absence. The manifest's
         * computed id must equal the directory name, the bundled id must hold exactly the bundled
         * manifest text, and both data files are hashed again on every call.
         */
        private Selection verifyGeneration(String id) {
            if (!validId(id)) {
                return null;
            }
            File directory = new File(generations, id);
            try {
                requireUnaliased(directory);
                if (!directory.isDirectory()) {
                    return null;
                }
                File manifestFile = new File(directory, "manifest.json");
                requireUnaliased(manifestFile);
                Manifest manifest;
                try (InputStream input = new FileInputStream(manifestFile)) {
                    manifest = Manifest.parse(parseObject(readBounded(input, 512 * 1024)), expectedSource);
                }
                if (!id.equals(manifest.id) || (
                        bundled != null && id.equals(bundled.id)
                                && !manifest.json.toString().equals(bundled.json.toString())
                )) {
                    return null;
                }
                for (String file : DATA_FILES) {
                    verifyDataFile(new File(directory, file), manifest, file);
                }
                return new Selection(directory, manifest);
            } catch (IOException error) {
                return null;
            }
        }

        /**
         * The given directory must exist, be free of links and lie strictly inside staging/. The
         * trailing separator in the prefix rejects staging itself and sibling names that merely
         * start with it.
         */
        private File validatedStaging(File staging) throws IOException {
            if (staging == null) {
                throw failure("geo_staging_invalid");
            }
            File path = staging.getAbsoluteFile();
            File base = new File(directory, "staging");
            requireUnaliased(base);
            requireUnaliased(path);
            String prefix = base.getAbsolutePath() + File.separator;
            if (!path.getAbsolutePath().startsWith(prefix) || !path.isDirectory()) {
                throw failure("geo_staging_invalid");
            }
            return path;
        }

        private Pointer readPointer() throws IOException {
            // Corrupt JSON, or ids that fail validId, become null fields rather than errors, so a
            // damaged pointer falls back through selectOptional and ensureBundledLocked.
            String raw = pointer.read();
            if (raw == null) {
                return new Pointer(null, null);
            }
            try {
                JSONObject value = new JSONObject(raw);
                String current = value.optString("current", null);
                String previous = value.optString("previous", null);
                return new Pointer(
                        validId(current) ? current : null,
                        validId(previous) ? previous : null
                );
            } catch (JSONException error) {
                return new Pointer(null, null);
            }
        }

        private void writePointer(Pointer value) throws IOException {
            try {
                // previous is written as an explicit JSON null, while a null current is passed
                // straight to put.
                pointer.write(new JSONObject()
                        .put("current", value.current)
                        .put("previous", value.previous == null ? JSONObject.NULL : value.previous)
                        .toString());
            } catch (JSONException error) {
                throw failure("geo_storage_io");
            }
        }

        /**
         * previousAvailable needs a previous that verifies and differs from the active generation,
         * which is what rollback requires. isUpdated is true whenever the selected generation is
         * not the bundled one, including when no bundled manifest is used. The manifest is
         * returned as a parsed copy.
         */
        private JSONObject statusLocked() throws IOException {
            Pointer pointer = readPointer();
            Selection selection = select(pointer);
            Selection previous = verifyGeneration(pointer.previous);
            try {
                return new JSONObject()
                        .put("rootPath", directory.getAbsolutePath())
                        .put("activePath", selection.directory.getAbsolutePath())
                        .put("generation", selection.manifest.id)
                        .put("previousAvailable", previous != null && !previous.manifest.id.equals(selection.manifest.id))
                        .put("manifest", new JSONObject(selection.manifest.json.toString()))
                        .put("isUpdated", bundled == null || !selection.manifest.id.equals(bundled.id));
            } catch (JSONException error) {
                throw failure("geo_manifest_invalid");
            }
        }

        private List<File> generationDirectories() throws IOException {
            // Only entries named like a generation id are listed, so .prepare- directories and
            // other files are skipped; each listed entry must not be a link.
            File[] children = generations.listFiles();
            if (children == null) {
                throw failure("geo_storage_io");
            }
            List<File> output = new ArrayList<>();
            for (File child : children) {
                if (validId(child.getName())) {
                    requireUnaliased(child);
                    if (child.isDirectory()) {
                        output.add(child);
                    }
                }
            }
            return output;
        }
    }
}
