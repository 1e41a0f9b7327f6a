/*
 * Manages per-provider geo data directories under the app's files directory, each named by a
 * 64-character hex scope, and hands generation installs, status and lease-aware clearing to
 * DodoGeoDataStore.Store. stage first evicts older scope caches and stale downloads, then creates
 * a fresh download-<uuid> directory for the caller to fill. install then checks the manifest's
 * source and release before passing the directory to the store, while discard removes a download
 * that is not wanted. Every path goes through safe, which refuses a path whose canonical form
 * differs from its absolute form, such as one reached through a symbolic link. Failures are
 * IOExceptions carrying a short code, rethrown unchecked by sneakyThrow.
 */
package dev.cydenor.flutter_v2ray_client.v2ray.utils;

import app.common.Utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.UUID;

import org.json.JSONObject;

/** Provider-scoped geo data store. */
public abstract class DodoProviderGeoDataStore {
    /**
     * The scope root is validated by scopeRoot first, and the store keeps its active pointer in
     * current.json inside that root.
     */
    public static DodoGeoDataStore.Store store(
            final Context context, final String scope) {
        final var root = scopeRoot(context, scope);
        return new DodoGeoDataStore.Store(
                root,
                null,
                new DodoGeoDataStore.AndroidPointerStore(
                        new File(root, "current.json")),
                "DoDo/provider-geodata",
                false);
    }

    /**
     * The scope must be exactly 64 lowercase hex characters, otherwise geo_scope_invalid is
     * thrown; base is canonical so that the safe check on root compares like with like.
     */
    public static File scopeRoot(final Context context, final String scope) {
        try {
            if (scope == null || !scope.matches("[a-f0-9]{64}"))
                throw new IOException("geo_scope_invalid");
            final var base = new File(
                    context.getFilesDir().getCanonicalFile(), "dodo-provider-geodata");
            final var root = new File(base, scope).getAbsoluteFile();
            // Both checks also work before the directories exist, because canonical resolution
            // does not need the path to be present.
            safe(base);
            safe(root);
            return root;
        } catch (final Throwable failure) {
            throw sneakyThrow(failure);
        }
    }

    public static JSONObject stage(
            final Context context,
            final String scope,
            final boolean install,
            final boolean rewrite) {
        try {
            final var root = scopeRoot(context, scope);
            final var staging = new File(root, "staging");
            safe(staging);
            if (!staging.isDirectory() && !staging.mkdirs()) {
                throw new IOException("geo_storage_io");
            }
            // Eviction runs before the space check so that clearing other scopes can free room;
            // root is passed as the protected scope and is never evicted here.
            collectCache(context, root);
            if (staging.getUsableSpace() < 320L * 1024 * 1024)
                throw new IOException("geo_storage_space");
            final var entries = staging.listFiles();
            // Downloads last modified at least 30 minutes ago are removed, for example with now at
            // 10,000,000 ms the cutoff is 8,200,000, so an entry at 8,000,000 gives 200,000 ≥ 0
            // and is deleted.
            final var cutoff = System.currentTimeMillis() - 30 * 60 * 1000L;
            if (entries != null) {
                for (final var entry : entries) {
                    if (entry.getName().matches("download-[a-f0-9-]{36}") &&
                            cutoff - entry.lastModified() >= 0) {
                        safe(entry);
                        delete(entry);
                    }
                }
            }
            final var active = staging.listFiles();
            // Any four remaining entries, whatever their names, block a new download, so at most
            // four download directories exist at once.
            if (active == null || active.length >= 4)
                throw new IOException("geo_storage_busy");
            final var directory = new File(staging, "download-" + UUID.randomUUID());
            safe(directory);
            if (!directory.mkdir()) throw new IOException("geo_storage_io");
            try {
                if (install || rewrite) {
                    DodoGeoDataStore.copyDefaults(context, directory, install, rewrite);
                }
                return new JSONObject().put("stagingPath", directory.getAbsolutePath());
            } catch (final Exception failure) {
                discard(context, scope, directory);
                throw failure;
            }
        } catch (final Throwable failure) {
            throw sneakyThrow(failure);
        }
    }

    public static boolean discard(
            final Context context, final String scope, final File requested) throws IOException {
        final var staging = new File(scopeRoot(context, scope), "staging");
        // The path is made absolute so that a relative path is resolved before the parent
        // comparison; only a direct child of this scope's staging folder with a download-<uuid>
        // name is accepted.
        final var target = requested.getAbsoluteFile();
        safe(staging);
        safe(target);
        if (!target.getParentFile().equals(staging) ||
                !target.getName().matches("download-[a-f0-9-]{36}")) {
            throw new IOException("geo_staging_invalid");
        }
        delete(target);
        return true;
    }

    public static JSONObject install(
            final Context context,
            final String scope,
            final File staging,
            final JSONObject manifest) {
        try {
            // The manifest must name the provider geodata source, and its release must equal the
            // string Utils.appendString builds from "provider-" and the scope; the same check runs
            // again in status after the install.
            if (!"DoDo/provider-geodata".equals(manifest.optString("source")) ||
                    !Utils.appendString("provider-", scope).equals(
                            manifest.optString("release"))) {
                throw new IOException("geo_manifest_invalid");
            }
            store(context, scope).install(staging, manifest);
            return status(context, scope);
        } catch (final Throwable failure) {
            throw sneakyThrow(failure);
        }
    }

    public static JSONObject status(final Context context, final String scope) {
        try {
            final var status = store(context, scope).status();
            final var manifest = status.getJSONObject("manifest");
            if (!"DoDo/provider-geodata".equals(manifest.optString("source")) ||
                    !Utils.appendString("provider-", scope).equals(
                            manifest.optString("release"))) {
                throw new IOException("geo_manifest_invalid");
            }
            // Touching the scope root's time marks it as recently used, and collectCache evicts
            // scopes in order of that time.
            scopeRoot(context, scope).setLastModified(System.currentTimeMillis());
            // lastSuccessAt is the modification time of manifest.json in the active generation
            // directory.
            return status.put("lastSuccessAt", new File(
                    status.getString("activePath"), "manifest.json").lastModified());
        } catch (final Throwable failure) {
            throw sneakyThrow(failure);
        }
    }

    public static String resolveForCore(final Context context, final String scope) {
        return store(context, scope).resolveForCore();
    }

    /**
     * A scope with no directory counts as already removed; partial data and timestamp files are
     * deleted only when the store reports that the unleased data was cleared.
     */
    public static boolean removeScope(final Context context, final String scope) {
        final var root = scopeRoot(context, scope);
        if (!root.isDirectory()) return true;
        final var cleared = store(context, scope).clearUnleased();
        if (cleared) deleteOwnExtras(root);
        return cleared;
    }

    /**
     * Only entries with 64-hex names are visited and others are left alone; a scope that cannot be
     * cleared makes the result false, but the loop still goes on to the remaining scopes.
     */
    public static boolean reset(final Context context) {
        try {
            final var base = new File(
                    context.getFilesDir().getCanonicalFile(), "dodo-provider-geodata");
            safe(base);
            if (!base.exists()) return true;
            final var scopes = base.listFiles();
            if (scopes == null) throw new IOException("geo_storage_io");
            var cleared = true;
            for (final var scope : scopes) {
                if (!scope.getName().matches("[a-f0-9]{64}")) continue;
                safe(scope);
                final var activeCleared =
                        store(context, scope.getName()).clearUnleased();
                if (activeCleared) deleteOwnExtras(scope);
                cleared &= activeCleared;
            }
            return cleared;
        } catch (final Throwable failure) {
            throw sneakyThrow(failure);
        }
    }

    private static void deleteOwnExtras(final File root) {
        try {
            final var partial = new File(root, "partial");
            safe(partial);
            delete(partial);
            for (final var name : new String[]{
                    "provider-last-updated", "provider-last-updated.tmp"
            }) {
                final var file = new File(root, name);
                safe(file);
                if (file.exists() && !file.delete()) throw new IOException("geo_storage_io");
            }
        } catch (final Throwable failure) {
            throw sneakyThrow(failure);
        }
    }

    /**
     * Keeps the provider cache under limits by clearing the oldest populated scopes, where a
     * scope's age is its root directory's modification time.
     */
    private static void collectCache(final Context context, final File protectedRoot)
            throws IOException {
        final var parent = protectedRoot.getParentFile();
        safe(parent);
        final var managed = parent.listFiles((dir, name) -> isScopeDirName(new File(dir, name)));
        if (managed == null) throw new IOException("geo_storage_io");
        final var candidates = new ArrayList<File>();
        for (final var directory : managed) {
            if (hasCacheData(directory)) candidates.add(directory);
            // More than 1024 scopes with data abort the scan as a space error.
            if (candidates.size() > 1024) throw new IOException("geo_storage_space");
        }
        final var scopes = candidates.toArray(new File[0]);
        Arrays.sort(
                scopes, Comparator.comparingLong(File::lastModified));
        var populated = 0;
        for (final var scope : scopes) if (populated(scope)) populated += 1;
        // The byte total includes every candidate scope, the protected one and its staging
        // downloads among them, so the protected scope can make eviction fail.
        var bytes = cacheBytes(scopes);
        // Evict the oldest populated scopes until at most 32 remain within 384 MiB.
        for (final var scope : scopes) {
            // The loop stops only when there are fewer than 32 populated scopes, for example 33
            // scopes drop to 32 and then to 31 before it breaks, provided that bytes are within
            // 384 MiB.
            if (populated < 32 &&
                    bytes <= 384L * 1024 * 1024) {
                break;
            }
            if (scope.equals(protectedRoot) || !populated(scope)) continue;
            safe(scope);
            // Bytes are counted again only after a successful clear; a scope that still holds
            // leases stays counted.
            if (store(context, scope.getName()).clearUnleased()) {
                populated -= 1;
                bytes = cacheBytes(scopes);
            }
        }
        if (populated >= 32 ||
                bytes > 384L * 1024 * 1024) {
            throw new IOException("geo_storage_space");
        }
    }

    private static boolean isScopeDirName(final File file) {
        return file.getName().matches("[a-f0-9]{64}");
    }

    private static boolean isGenerationDirName(final File file) {
        return file.getName().matches("[a-f0-9]{64}-[a-f0-9]{64}");
    }

    /**
     * A scope counts as cache data if it has a generation, a pointer file or a non-empty staging
     * folder.
     */
    private static boolean hasCacheData(final File root) throws IOException {
        if (populated(root)) return true;
        final var current = new File(root, "current.json");
        safe(current);
        if (current.exists()) return true;
        final var staging = new File(root, "staging");
        safe(staging);
        if (!staging.exists()) return false;
        final var entries = staging.listFiles();
        if (entries == null) throw new IOException("geo_storage_io");
        return entries.length != 0;
    }

    private static boolean populated(final File root) throws IOException {
        safe(root);
        final var generations = new File(root, "generations");
        safe(generations);
        if (!generations.exists()) return false;
        // Only directory names of the form hex64-hex64 count as generations.
        final var entries = generations.listFiles((dir, name) ->
                isGenerationDirName(new File(dir, name)));
        if (entries == null) throw new IOException("geo_storage_io");
        return entries.length > 0;
    }

    /**
     * Summing stops once 512 MiB is passed, since the 384 MiB limit is already exceeded by then.
     */
    private static long cacheBytes(final File[] roots) throws IOException {
        final var entries = new int[]{0};
        var total = 0L;
        for (final var root : roots) {
            total += diskBytes(root, 0, entries);
            if (total > 512L * 1024 * 1024) return total;
        }
        return total;
    }

    private static long diskBytes(
            final File file, final int depth, final int[] entries) throws IOException {
        // The entries counter is shared across all roots in one cacheBytes call, so 20,000 files
        // in total or a nesting depth over 7 aborts as a space error.
        if (depth > 7 || ++entries[0] > 20000) {
            throw new IOException("geo_storage_space");
        }
        safe(file);
        // Plain files report their length, and a path that has vanished reports 0.
        if (!file.isDirectory()) return file.length();
        final var children = file.listFiles();
        if (children == null) throw new IOException("geo_storage_io");
        var total = 0L;
        for (final var child : children) {
            total += diskBytes(child, depth + 1, entries);
            if (total > 512L * 1024 * 1024) return total;
        }
        return total;
    }

    private static void safe(final File file) throws IOException {
        if (!file.getCanonicalFile().equals(file.getAbsoluteFile())) {
            throw new IOException("geo_path_invalid");
        }
    }

    private static void delete(final File file) throws IOException {
        if (!file.exists()) return;
        // A path whose canonical form differs is deleted by itself, without following it into its
        // target.
        if (!file.getCanonicalFile().equals(file.getAbsoluteFile())) {
            if (!file.delete()) throw new IOException("geo_storage_io");
            return;
        }
        if (file.isDirectory()) {
            final var children = file.listFiles();
            if (children == null) throw new IOException("geo_storage_io");
            for (final var child : children) delete(child);
        }
        if (!file.delete()) throw new IOException("geo_storage_io");
    }

    /** Rethrows any throwable unchanged without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown)
            throws T {
        // The cast is erased, so checked exceptions such as IOException pass through unwrapped,
        // and the RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
