package app.geodata;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.BaseBundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AtomicFile;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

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
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.json.JSONException;
import org.json.JSONObject;

import assets.AssetSource;
import cache.CacheProvider;
import captions.StyleSpan2;
import captions.SubtitleStyle;
import captions.SubtitleTrack;
import client.ClientFactory;
import clock.ClockProvider;
import config.ConfigProvider;
import core.GenerationState;
import core.Supplier;
import headers.SensitiveHeaders;
import http.BodyHolder;
import http.HeaderList;
import inject.IndexedLongs;
import iteration.HeaderIterator;
import lang.Objects2;
import loader.DefaultLoaderConfig;
import loader.LoaderOptions;
import loading.ManifestLoader;
import model.Manifest;
import network.NetworkSettings;
import platform.AppContextHolder;
import prefs.PreferenceStore;
import scheduling.ExecutorProvider;
import service.ServiceComponent;
import app.ralsavo.platform.RalsaVoPlatform;
import subtitle.CueProvider;
import xray.tun.GenerationSortKey;
import xray.tun.LoadedGeneration;
import xray.tun.StorageTask;
import xray.tun.StreamSource;
import xray.tun.XrayTunSupport;
import tuple.HeaderEntry;
import app.diagnostics.LongArrays;

/**
 * Holder shared by several unrelated roles; {@link #kind} tells which role an instance plays
 * and what the five slots hold.
 */
public final class GeodataStore implements IndexedLongs, CueProvider {
    public final int kind;
    public final Object first;
    public Object second;
    public Object third;
    public Object fourth;
    public Object fifth;

    public GeodataStore(Object first, Object second, Object third, Object fourth, Object fifth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }

    /**
     * Kind 5: first is the absolute store root, second its "generations" directory, third the
     * bundled asset source and fourth the state file. fifth, the bundled manifest, stays null
     * until ensureInstalled.
     */
    public GeodataStore(File file, AssetSource assetSource, Manifest stateFile) throws IOException {
        this.kind = 5;
        this.first = file.getAbsoluteFile();
        XrayTunSupport.validateGeoPath((File) this.first);
        this.second = new File((File) this.first, "generations");
        this.third = assetSource;
        this.fourth = stateFile;
    }

    public GeodataStore(Context context, AppContextHolder appContextHolder, NetworkSettings networkSettings, PreferenceStore preferenceStore, ClientFactory clientFactory) {
        this.kind = 6;
        ManifestLoader manifestLoader = new ManifestLoader(context, ManifestLoader.DEFAULT_MANIFEST, DefaultLoaderConfig.INSTANCE, LoaderOptions.DEFAULT);
        this.first = manifestLoader;
        this.second = appContextHolder;
        this.third = networkSettings;
        this.fourth = preferenceStore;
        this.fifth = clientFactory;
    }

    /**
     * Fails with IllegalStateException when aux is null. second holds the header list built from
     * the builder's holder.
     */
    public GeodataStore(RalsaVoPlatform builder) {
        this.kind = 8;
        v6.n_2 url = (v6.n_2) builder.aux;
        if (url == null) {
            throw new IllegalStateException("url == null");
        }
        this.first = url;
        this.third = (String) builder.data;
        this.second = ((BodyHolder) builder.holder).build();
        this.fourth = (x6.a_2) builder.engine;
    }

    public GeodataStore(SubtitleTrack subtitleTrack, HashMap styles, HashMap regions, HashMap images) {
        this.kind = 9;
        this.first = subtitleTrack;
        this.fourth = regions;
        this.fifth = images;
        // styles is kept as a read-only view; regions and images are kept as given.
        this.third = Collections.unmodifiableMap(styles);
        // The TreeSet sorts event times ascending and drops duplicates, which the index search
        // relies on.
        TreeSet eventTimes = new TreeSet<>();
        int i = 0;
        subtitleTrack.collectEventTimes(eventTimes, false);
        long[] times = new long[eventTimes.size()];
        Iterator iterator = eventTimes.iterator();
        while (iterator.hasNext()) {
            times[i] = (Long) iterator.next();
            i++;
        }
        this.second = times;
    }

    /**
     * Kind 7: first the preferences, second the item separator, third the preference key, fourth
     * the queue, fifth the executor.
     */
    public GeodataStore(SharedPreferences sharedPreferences, ScheduledThreadPoolExecutor executor) {
        this.kind = 7;
        this.fourth = new ArrayDeque<>();
        this.first = sharedPreferences;
        this.third = "topic_operation_queue";
        this.second = ",";
        this.fifth = executor;
    }

    /**
     * Kind 4 gets five int arrays of length 10. Every other kind gets an empty LinkedHashSet and
     * empty Optionals, leaving fifth null.
     */
    public GeodataStore(int kind) {
        this.kind = kind;
        switch (kind) {
            case 4:
                this.first = new int[10];
                this.second = new int[10];
                this.third = new int[10];
                this.fourth = new int[10];
                this.fifth = new int[10];
                return;
            default:
                this.first = new LinkedHashSet<>();
                this.second = Optional.empty();
                this.third = Optional.empty();
                this.fourth = Optional.empty();
                return;
        }
    }

    /**
     * taskRunner must be non-null; the listener and logger slots start as no-op instances.
     */
    public GeodataStore(z6.c_2 taskRunner) {
        this.kind = 0;
        Objects2.checkNotNull(taskRunner, "taskRunner");
        this.first = taskRunner;
        this.fourth = EmptyListener.INSTANCE;

        this.fifth = NoopLogger.INSTANCE;
    }


    /**
     * Rebuilds the queue from the comma-separated string stored under "topic_operation_queue". A
     * stored value with no comma leaves the queue empty.
     */
    public static GeodataStore loadQueue(SharedPreferences sharedPreferences, ScheduledThreadPoolExecutor scheduledThreadPoolExecutor) {
        GeodataStore topicOperationQueue = new GeodataStore(sharedPreferences, scheduledThreadPoolExecutor);

        // Clearing and refilling happen under the deque's own monitor, so code locking the same
        // deque never sees it half filled.
        synchronized ((ArrayDeque) topicOperationQueue.fourth) {

            ((ArrayDeque) topicOperationQueue.fourth).clear();
            String string = ((SharedPreferences) topicOperationQueue.first).getString((String) topicOperationQueue.third, "");


            if (!TextUtils.isEmpty(string) && string.contains((CharSequence) topicOperationQueue.second)) {

                // The limit of -1 keeps trailing empty strings. These and other empty entries are
                // skipped below, so "a,,b," yields a and b.
                String[] split = string.split((String) topicOperationQueue.second, -1);
                if (split.length == 0) {
                    Log.e("FirebaseMessaging", "Corrupted queue. Please check the queue contents and item separator provided");
                }

                for (String str : split) {


                    if (!TextUtils.isEmpty(str)) {
                        ((ArrayDeque) topicOperationQueue.fourth).add(str);
                    }

                }
            }
        }
        return topicOperationQueue;
    }

    /**
     * Deletes a generation directory unless another holder keeps a lock on its lease file.
     * Returns false when the lease is held elsewhere.
     */
    public static boolean tryDeleteUnused(File file) throws IOException {
        XrayTunSupport.validateGeoPath(file);
        // A missing directory counts as already deleted.
        if (!file.exists()) {
            return true;
        }
        File file2 = new File(file, ".lease");
        XrayTunSupport.validateGeoPath(file2);

        try (RandomAccessFile randomAccessFile = new RandomAccessFile(file2, "rw");
             FileChannel fileChannel = randomAccessFile.getChannel()) {
            FileLock tryLock;
            // tryLock returns null when another process holds the lease.
            // OverlappingFileLockException means this process already holds it through another
            // channel. Both count as in use.
            try {
                tryLock = fileChannel.tryLock();
            } catch (OverlappingFileLockException unused) {
                return false;
            }
            if (tryLock == null) {
                return false;
            }
            try {
                // The lease lock stays held while the directory, lease file included, is deleted,
                // and is released afterwards.
                XrayTunSupport.deleteRecursively(file);
            } finally {
                tryLock.release();
            }
            return true;
        }
    }

    @Override
    public int size() {
        return ((long[]) this.second).length;
    }

    /**
     * Returns -1 when the search position lies past the last event time, including for a track
     * with no events.
     */
    @Override
    public int findIndex(long time) {
        long[] times = (long[]) this.second;
        int index = LongArrays.searchCeiling(times, time, false);
        if (index < times.length) {
            return index;
        }
        return -1;
    }

    /**
     * Removes unused generations and fails when fewer than {@code needed} free slots remain
     * out of eight.
     */
    public void cleanupGenerations(GenerationState generationState, int needed) throws IOException {
        HashSet<String> keep = new HashSet<String>();
        keep.add(generationState.current);
        keep.add(generationState.previous);
        Manifest manifest = (Manifest) this.fifth;
        if (manifest != null) {
            keep.add((String) manifest.value);
        }
        File[] listFiles = ((File) this.second).listFiles();
        if (listFiles == null) {
            throw new IOException("geo_storage_io");
        }
        ArrayList list = new ArrayList<>();
        for (File file : listFiles) {
            if (XrayTunSupport.isValidGeoKey(file.getName())) {
                XrayTunSupport.validateGeoPath(file);
                if (file.isDirectory()) {
                    list.add(file);
                }
            }
        }
        list.sort(Comparator.comparingLong(new GenerationSortKey()));
        // Iterates over a copy so entries can be removed from list during the loop.
        Iterator iterator = new ArrayList<Object>(list).iterator();
        while (iterator.hasNext()) {
            File file2 = (File) iterator.next();
            // Kept generations and those leased elsewhere survive; every other generation is
            // deleted.
            if (keep.contains(file2.getName()) || !tryDeleteUnused(file2)) continue;
            list.remove(file2);
        }
        // Leased generations stay in the list and count against the limit of eight. With six left
        // and needed 1 the total is 7 and passes. With eight left, any needed above 0 fails.
        if (list.size() + needed > 8) {
            throw new IOException("geo_storage_busy");
        }
    }

    public void ensureInstalled() throws IOException {
        AssetSource assetSource = (AssetSource) this.third;
        // The bundled manifest is read from assets once and kept in fifth; later calls reuse it.
        if ((Manifest) this.fifth == null) {
            InputStream inputStream = assetSource.open("dodo-geodata-manifest.json");
            try {
                // 0x80000 caps the manifest at 524288 bytes (512 KiB).
                byte[] manifestBytes = XrayTunSupport.readLimited(inputStream, 0x80000);
                JSONObject manifestJson;

                try {
                    manifestJson = new JSONObject(new String(manifestBytes, StandardCharsets.UTF_8));
                }
                catch (JSONException jSONException) {
                    throw new IOException("geo_manifest_invalid");
                }
                this.fifth = Manifest.parse(manifestJson);
            }
            catch (Throwable throwable) {
                // On failure the stream is closed, any close error is added as suppressed, and the
                // original error is rethrown. On success the stream is closed after parsing.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    }
                    catch (Throwable closeError) {
                        throwable.addSuppressed(closeError);
                    }
                }
                throw throwable;
            }
            inputStream.close();
        }
        LoadedGeneration loadedGeneration = this.loadGeneration((String) ((Manifest) this.fifth).value);
        // The installed copy of the bundled generation is rewritten when it does not load or when
        // its manifest payload's JSON text differs from the bundled one.
        if (loadedGeneration == null || !((JSONObject) ((Manifest) loadedGeneration.manifest).payload).toString().equals(((JSONObject) ((Manifest) this.fifth).payload).toString())) {
            File file = new File((File) this.second, (String) ((Manifest) this.fifth).value);
            // A directory that failed to load is removed first. If it is leased elsewhere,
            // installation stops with geo_storage_busy.
            if (file.exists() && !tryDeleteUnused(file)) {
                throw new IOException("geo_storage_busy");
            }
            this.writeGeneration((Manifest) this.fifth, assetSource, this.readState());
        }
        GenerationState generationState = this.readState();
        // With no current generation, current becomes the previous one if it still loads,
        // otherwise the bundled one. previous is set to the bundled key only when that differs.
        // E.g. previous "g1" loads and the bundled key is "g2": the state becomes current "g1",
        // previous "g2".
        if (generationState.current == null) {
            LoadedGeneration loadedGeneration2 = this.loadGeneration(generationState.previous);
            String string = (String) ((Manifest) (loadedGeneration2 == null ? this.fifth : loadedGeneration2.manifest)).value;
            this.writeState(new GenerationState(2, string, string.equals((String) ((Manifest) this.fifth).value) ^ true ? (String) ((Manifest) this.fifth).value : null));
        }
    }

    /**
     * Returns false unless the app's manifest metadata sets the flag. A null package manager or an
     * unknown package name also gives false.
     */
    public boolean isInstallationIdEnabled() {
        AppContextHolder appContextHolder = (AppContextHolder) this.second;
        appContextHolder.ensureReady();
        Context context = appContextHolder.context;
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                // 128 is PackageManager.GET_META_DATA; without it metaData is not filled in.
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 128);
                BaseBundle bundle = applicationInfo.metaData;
                if (bundle != null && bundle.containsKey("firebase_messaging_installation_id_enabled")) {
                    return applicationInfo.metaData.getBoolean("firebase_messaging_installation_id_enabled");
                }
            }
        }
        catch (PackageManager.NameNotFoundException nameNotFoundException) {
            // a missing package means the flag is not set
        }
        return false;
    }

    /**
     * Runs the task while holding both the in-process lock and the file lock on the store,
     * after removing leftover staging directories.
     */
    public Object withStorageLock(StorageTask storageTask) throws IOException {
        // The in-process monitor comes first because file locks are held per process: a second
        // thread here calling channel.lock() on the same file would get
        // OverlappingFileLockException instead of waiting.
        synchronized (XrayTunSupport.lock) {
            XrayTunSupport.ensureDirectory((File) this.first);
            XrayTunSupport.ensureDirectory((File) this.second);
            XrayTunSupport.ensureDirectory(new File((File) this.first, "staging"));
            File file = new File((File) this.first, "store.lock");
            XrayTunSupport.validateGeoPath(file);
            try (RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
                 FileChannel channel = randomAccessFile.getChannel();
                 FileLock lock = channel.lock()) {
                File[] listFiles = ((File) this.second).listFiles();
                if (listFiles == null) {
                    throw new IOException("geo_storage_io");
                }
                // The ".prepare-" prefix is used only by writeGeneration's staging directories,
                // which a successful rename removes. Any still present here are leftovers and are
                // cleared while the store lock is held.
                for (File file2 : listFiles) {
                    if (!file2.getName().startsWith(".prepare-")) continue;
                    XrayTunSupport.deleteRecursively(file2);
                }
                return storageTask.run();
            }
            catch (IOException iOException) {
                // Any IOException whose message is not a geo_ code, such as a plain "Permission
                // denied", is replaced by geo_storage_io, so callers only see messages matching
                // geo_[a-z_]+.
                String string = iOException.getMessage();
                if (string == null || !string.matches("geo_[a-z_]+")) {
                    throw new IOException("geo_storage_io");
                }
                throw iOException;
            }
        }
    }

    /**
     * A new ServiceComponent is built on every call; nothing is cached here.
     */
    @Override
    public Object get() {
        Executor executor = (Executor) ((Q5.a_2) this.first).get();
        ConfigProvider configProvider = (ConfigProvider) ((Q5.a_2) this.second).get();
        CacheProvider cacheProvider = (CacheProvider) ((Supplier) this.third).get();
        ClockProvider clockProvider = (ClockProvider) ((Q5.a_2) this.fourth).get();
        ExecutorProvider executorProvider = (ExecutorProvider) ((Q5.a_2) this.fifth).get();
        return new ServiceComponent(executor, configProvider, cacheProvider, clockProvider, executorProvider);
    }

    /**
     * Reverses the kind 8 constructor; the builder receives a builder made from the header list,
     * not the list itself.
     */
    public RalsaVoPlatform createBuilder() {
        RalsaVoPlatform builder = new RalsaVoPlatform(false);
        builder.aux = (v6.n_2) this.first;
        builder.data = (String) this.third;
        builder.engine = (x6.a_2) this.fourth;
        builder.holder = ((HeaderList) this.second).toBuilder();
        return builder;
    }

    /**
     * Installs a generation by copying its files into a staging directory that is renamed
     * into place once complete.
     */
    public void writeGeneration(Manifest manifest, StreamSource streamSource, GenerationState generationState) throws IOException {
        File generationsDir = (File) this.second;
        File target = new File(generationsDir, (String) manifest.value);
        if (this.loadGeneration((String) manifest.value) == null) {
            if (target.exists() && !tryDeleteUnused(target)) {
                throw new IOException("geo_storage_busy");
            }
            // Passing 1 reserves room for the generation about to be added. This throws
            // geo_storage_busy if eight generations remain after removing unused ones.
            this.cleanupGenerations(generationState, 1);
            // The random UUID keeps repeated attempts from sharing a staging directory. The
            // ".prepare-" prefix is what withStorageLock clears.
            File staging = new File(generationsDir, ".prepare-" + UUID.randomUUID());
            XrayTunSupport.ensureDirectory(staging);
            try {
                String[] names = XrayTunSupport.geoFileNames;
                for (int i = 0; i < 2; i++) {
                    String name = names[i];
                    try (InputStream stream = streamSource.open(name)) {
                        XrayTunSupport.copyVerified(stream, new File(staging, name), manifest, name);
                    }
                }
                // manifest.json is written and synced last, after both data files are copied and
                // verified.
                File manifestFile = new File(staging, "manifest.json");
                byte[] bytes = ((JSONObject) manifest.payload).toString().getBytes(StandardCharsets.UTF_8);
                XrayTunSupport.validateGeoPath(manifestFile);
                try (FileOutputStream output = new FileOutputStream(manifestFile)) {
                    output.write(bytes);
                    output.getFD().sync();
                }
                // The rename publishes the generation in one step. Under the key there is either
                // nothing or a directory already holding manifest.json and both verified files.
                if (!staging.renameTo(target)) {
                    throw new IOException("geo_storage_io");
                }
            } catch (Throwable throwable) {
                XrayTunSupport.deleteRecursively(staging);
                throw throwable;
            }
        }
    }



    public GenerationState readState() throws IOException {
        Manifest stateFile = (Manifest) this.fourth;
        stateFile.prepare();
        File file = (File) stateFile.payload;
        String content;
        // AtomicFile keeps a ".bak" copy during a write and openRead falls back to it, so the
        // state counts as present if either file exists.
        if (!file.exists() && !new File(file.getPath() + ".bak").exists()) {
            content = null;
        } else {
            try (InputStream stream = ((AtomicFile) stateFile.value).openRead()) {
                // State reads are capped at 4096 bytes.
                content = new String(XrayTunSupport.readLimited(stream, 4096), StandardCharsets.UTF_8);
            }
        }
        // A missing or malformed state file reads as having no current and no previous generation.
        if (content == null) {
            return new GenerationState(2, null, null);
        }
        try {
            JSONObject object = new JSONObject(content);
            String current = object.optString("current", null);
            String previous = object.optString("previous", null);
            // Keys that fail isValidGeoKey become null rather than failing the read.
            return new GenerationState(2, !XrayTunSupport.isValidGeoKey(current) ? null : current, !XrayTunSupport.isValidGeoKey(previous) ? null : previous);
        } catch (JSONException e) {
            return new GenerationState(2, null, null);
        }
    }

    /**
     * Falls back from current to previous to the bundled generation, and throws geo_integrity when
     * none loads. Expects ensureInstalled to have set the bundled manifest.
     */
    public LoadedGeneration resolveActive(GenerationState generationState) throws IOException {
        LoadedGeneration loadedGeneration = this.loadGeneration(generationState.current);
        if (loadedGeneration == null) {
            loadedGeneration = this.loadGeneration(generationState.previous);
        }
        if (loadedGeneration == null) {
            loadedGeneration = this.loadGeneration((String) ((Manifest) this.fifth).value);
        }
        if (loadedGeneration == null) {
            throw new IOException("geo_integrity");
        }
        return loadedGeneration;
    }

    public JSONObject toJson() throws IOException {
        GenerationState generationState = this.readState();
        LoadedGeneration active = this.resolveActive(generationState);
        Manifest manifest = (Manifest) active.manifest;
        LoadedGeneration previous = this.loadGeneration(generationState.previous);
        try {
            // previousAvailable is false when the previous generation is the active one. isUpdated
            // is true when the active generation is not the bundled one. The manifest is copied
            // through its JSON text, so the result does not share the loaded payload.
            return new JSONObject().put("rootPath", ((File) this.first).getAbsolutePath())
                    .put("activePath", ((File) active.directory).getAbsolutePath()).put("generation", (String) manifest.value)
                    .put("previousAvailable", previous != null && !((String) ((Manifest) previous.manifest).value).equals((String) manifest.value))
                    .put("manifest", new JSONObject(((JSONObject) manifest.payload).toString()))
                    .put("isUpdated", !((String) manifest.value).equals((String) ((Manifest) this.fifth).value));
        } catch (JSONException e) {
            throw new IOException("geo_manifest_invalid");
        }
    }

    @Override
    public long valueAt(int index) {
        return ((long[]) this.second)[index];
    }


    /**
     * Returns null for an invalid key, a missing directory, an unreadable or oversized manifest, a
     * key mismatch or a file failing verification.
     */
    public LoadedGeneration loadGeneration(String generation) {
        if (XrayTunSupport.isValidGeoKey(generation)) {
            File directory = new File((File) this.second, generation);
            try {
                XrayTunSupport.validateGeoPath(directory);
                if (directory.isDirectory()) {
                    File manifestFile = new File(directory, "manifest.json");
                    XrayTunSupport.validateGeoPath(manifestFile);
                    Manifest manifest;
                    try (InputStream stream = new FileInputStream(manifestFile)) {
                        byte[] bytes = XrayTunSupport.readLimited(stream, 0x80000);
                        JSONObject object;
                        try {
                            object = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                        } catch (JSONException e) {
                            throw new IOException("geo_manifest_invalid");
                        }
                        manifest = Manifest.parse(object);
                    }
                    // The directory name must equal the key inside its manifest. Under the bundled
                    // key the payload must also match the bundled manifest's JSON text, so an
                    // altered copy under that key is not loaded.
                    if (generation.equals((String) manifest.value)) {
                        Manifest bundled = (Manifest) this.fifth;
                        if (bundled == null || !generation.equals((String) bundled.value) || ((JSONObject) manifest.payload).toString()
                                .equals(((JSONObject) ((Manifest) this.fifth).payload).toString())) {
                            // Both geo files are verified against the manifest on every load.
                            String[] names = XrayTunSupport.geoFileNames;
                            for (int i = 0; i < 2; i++) {
                                String name = names[i];
                                XrayTunSupport.verifyFile(new File(directory, name), manifest, name);
                            }
                            return new LoadedGeneration(0, directory, manifest);
                        }
                    }
                }
            } catch (IOException e) {
                // an unreadable or mismatching generation counts as missing
            }
        }
        return null;
    }

    public void writeState(GenerationState generationState) throws IOException {
        try {
            Manifest stateFile = (Manifest) this.fourth;
            // JSONObject.put with a null value removes the key, so a null current is written by
            // leaving "current" out, which readState reads back as null. previous is written as an
            // explicit JSON null instead.
            JSONObject jsonObject = new JSONObject().put("current", (Object) generationState.current);
            Object previous = generationState.previous;
            String string = jsonObject.put("previous", previous == null ? JSONObject.NULL : previous).toString();
            AtomicFile atomicFile = (AtomicFile) stateFile.value;
            stateFile.prepare();
            FileOutputStream fileOutputStream = null;
            try {
                // finishWrite replaces the file atomically. failWrite discards the partial write
                // and keeps the earlier contents.
                fileOutputStream = atomicFile.startWrite();
                fileOutputStream.write(string.getBytes(StandardCharsets.UTF_8));
                atomicFile.finishWrite(fileOutputStream);
            }
            catch (IOException e) {
                if (fileOutputStream != null) {
                    atomicFile.failWrite(fileOutputStream);
                }
                throw new IOException("geo_storage_io");
            }

            return;
        }
        catch (JSONException jSONException) {
            throw new IOException("geo_storage_io");
        }
    }

    @Override
    public String toString() {
        switch (this.kind) {
            default: {
                return super.toString();
            }
            // Produces "Request{method=GET, url=..., headers=[name:value, ...]}"; the headers part
            // is left out when there are none.
            case 8: {
                x6.a_2 tags = (x6.a_2) this.fourth;
                StringBuilder stringBuilder = new StringBuilder(32);
                stringBuilder.append("Request{method=");
                stringBuilder.append((String) this.third);
                stringBuilder.append(", url=");
                stringBuilder.append((v6.n_2) this.first);
                HeaderList headerList = (HeaderList) this.second;
                if (headerList.size() != 0) {
                    stringBuilder.append(", headers=[");
                    Iterator iterator = headerList.iterator();
                    int index = 0;
                    while (true) {
                        HeaderIterator headerIterator = (HeaderIterator) iterator;
                        if (!headerIterator.hasNext()) {
                            break;
                        }
                        Object object = headerIterator.next();
                        int current = index++;
                        if (current < 0) {
                            android.support.v4.media.session.e_2.z0();
                            throw null;
                        }
                        HeaderEntry headerEntry = (HeaderEntry) object;
                        String name = (String) headerEntry.name;
                        String value = (String) headerEntry.value;
                        if (current > 0) {
                            stringBuilder.append(", ");
                        }
                        stringBuilder.append(name);
                        stringBuilder.append(':');
                        // values of sensitive headers are masked
                        if (SensitiveHeaders.isSensitive(name)) {
                            value = "\u2588\u2588";
                        }
                        stringBuilder.append(value);
                    }
                    stringBuilder.append(']');
                }
                if (!Objects2.areEqual(tags, x6.a_2.a)) {
                    stringBuilder.append(", tags=");
                    stringBuilder.append(tags);
                }
                stringBuilder.append('}');
                return stringBuilder.toString();
            }
        }
    }

    /**
     * Image cues come before text cues. An image whose id has no data entry is skipped, and each
     * referenced region must have a style, or requireNonNull throws.
     */
    @Override
    public List createCues(long time) {
        SubtitleTrack subtitleTrack = (SubtitleTrack) this.first;
        Map map = (Map) this.third;
        HashMap hashMap = (HashMap) this.fourth;
        HashMap hashMap2 = (HashMap) this.fifth;
        ArrayList arrayList = new ArrayList<>();
        subtitleTrack.collectImages(time, subtitleTrack.region, arrayList);
        TreeMap treeMap = new TreeMap<>();
        subtitleTrack.collectTexts(time, false, subtitleTrack.region, treeMap);
        subtitleTrack.applyStyles(time, map, hashMap, subtitleTrack.region, treeMap);
        ArrayList arrayList2 = new ArrayList();
        Iterator iterator = arrayList.iterator();
        while (true) {
            // image cues, decoded from their base64 data
            while (iterator.hasNext()) {
                Pair pair = (Pair) iterator.next();
                String str = (String) hashMap2.get(pair.second);
                if (str != null) {
                    // Flag 0 is Base64.DEFAULT.
                    byte[] data = Base64.decode(str, 0);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    SubtitleStyle subtitleStyle = (SubtitleStyle) hashMap.get(pair.first);
                    Objects.requireNonNull(subtitleStyle);
                    arrayList2.add(new r0.b_2(null, null, null, bitmap, subtitleStyle.line, 0, subtitleStyle.lineAnchor, subtitleStyle.position, 0, Integer.MIN_VALUE, -3.4028235E38f, subtitleStyle.width, subtitleStyle.height, false, -16777216, subtitleStyle.verticalType, 0.0f, 0));
                    continue;
                }
            }
            // text cues, with their whitespace normalised
            for (Map.Entry entry : (Set<Map.Entry>) treeMap.entrySet()) {
                SubtitleStyle subtitleStyle = (SubtitleStyle) hashMap.get(entry.getKey());
                Objects.requireNonNull(subtitleStyle);
                r0.a_2 cueBuilder = (r0.a_2) entry.getValue();
                Objects.requireNonNull(cueBuilder.a);
                SpannableStringBuilder spannableStringBuilder = (SpannableStringBuilder) cueBuilder.a;
                // Text covered by a StyleSpan2 span is removed entirely, not just unstyled.
                for (StyleSpan2 span : spannableStringBuilder.getSpans(0, spannableStringBuilder.length(), StyleSpan2.class)) {
                    int spanStart = spannableStringBuilder.getSpanStart(span);
                    int spanEnd = spannableStringBuilder.getSpanEnd(span);
                    spannableStringBuilder.replace(spanStart, spanEnd, "");
                }

                // Runs of spaces collapse to one. Then a leading space, a trailing space, spaces
                // next to a line break and one trailing line break are dropped. E.g. "  a   b \n c
                // \n" becomes "a b\nc".
                for (int i = 0; i < spannableStringBuilder.length(); ++i) {
                    int extraSpaces = 0;
                    if (spannableStringBuilder.charAt(i) != ' ') continue;
                    for (int j2 = i + 1; j2 < spannableStringBuilder.length() && spannableStringBuilder.charAt(j2) == ' '; ++j2) {
                        ++extraSpaces;
                    }
                    if (extraSpaces <= 0) continue;
                    spannableStringBuilder.delete(i, i + extraSpaces);
                }

                if (spannableStringBuilder.length() > 0 && spannableStringBuilder.charAt(0) == ' ') {
                    spannableStringBuilder.delete(0, 1);
                }
                for (int k = 0; k < spannableStringBuilder.length() - 1; k++) {
                    if (spannableStringBuilder.charAt(k) != '\n' || spannableStringBuilder.charAt(k + 1) != ' ') continue;
                    spannableStringBuilder.delete(k + 1, k + 2);
                }
                if (spannableStringBuilder.length() > 0 && spannableStringBuilder.charAt(spannableStringBuilder.length() - 1) == ' ') {
                    spannableStringBuilder.delete(spannableStringBuilder.length() - 1, spannableStringBuilder.length());
                }
                for (int k = 0; k < spannableStringBuilder.length() - 1; k++) {
                    if (spannableStringBuilder.charAt(k) != ' ' || spannableStringBuilder.charAt(k + 1) != '\n') continue;
                    spannableStringBuilder.delete(k, k + 1);
                }
                if (spannableStringBuilder.length() > 0 && spannableStringBuilder.charAt(spannableStringBuilder.length() - 1) == '\n') {
                    spannableStringBuilder.delete(spannableStringBuilder.length() - 1, spannableStringBuilder.length());
                }
                // Position and size come from the region's style, not from the text.
                cueBuilder.e = subtitleStyle.line;
                cueBuilder.f = subtitleStyle.lineType;
                cueBuilder.g = subtitleStyle.lineAnchor;
                cueBuilder.h = subtitleStyle.position;
                cueBuilder.l = subtitleStyle.width;
                cueBuilder.k = subtitleStyle.textSize;
                cueBuilder.j = subtitleStyle.textSizeType;
                cueBuilder.p = subtitleStyle.verticalType;
                arrayList2.add(cueBuilder.a());
            }
            return arrayList2;
        }
    }
}
