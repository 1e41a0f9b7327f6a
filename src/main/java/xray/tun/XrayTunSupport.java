/*
 * Static helpers for running Xray behind an Android TUN device. They sum traffic-stat snapshots,
 * persist and check a runtime state record in no-backup storage, and store geodata files only
 * after their size and SHA-256 match a JSON manifest. The main path is buildTunConfig, which
 * checks an Xray JSON config and returns it with a dns outbound added and a first routing rule
 * that sends port-53 traffic for TUN_DNS_ADDRESS from the tun inbound to that outbound. A config
 * that already has this exact shape is returned without a second copy, and new tags are chosen so
 * they clash with no string in the config and match no balancer or observatory selector. Config
 * rejections surface as IllegalArgumentException from invalidConfig, and geodata failures as
 * IOException with short code messages.
 */
package xray.tun;

import dns.DnsServer;

import dev.cydenor.flutter_v2ray_client.v2ray.utils.DodoGeoDataStore;


import locking.FileLockHandle;

import storage.JsonFile;

import traffic.ReaderCallback2;

import android.app.Service;
import android.content.Context;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.URI;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class XrayTunSupport {
  /**
   * Used both as the address the prepended routing rule matches (with a /32 mask) and as an
   * address findDnsServer refuses as an upstream, so the collector never forwards queries back to
   * itself.
   */
  static final String TUN_DNS_ADDRESS = "26.26.26.2";
  /**
   * Base name for the dns collector outbound; uniqueTag may add a one-character prefix and a
   * numeric suffix, and isDnsHijackRule accepts exactly those shapes.
   */
  private static final String TUN_DNS_TAG = "dodo-app-tun-dns";
  private static final String TUN_DNS_FORWARD_TAG = TUN_DNS_TAG + "-forward";
  private static final String RUNTIME_STATE_FILE = "xray-runtime-state";
  public static int defaultVersion = 1;
  public static String configJson;
  public static int cachedCount;
  public static String cachedTag;
  public static String cachedPath;
  public static String remark;
  public static FileLockHandle runtimeLock;
  /**
   * Starts disconnected until some caller assigns a new state.
   */
  public static V2rayState runtimeState = V2rayState.V2RAY_DISCONNECTED;
  public static final String[] GEO_FILES = {"geoip.dat", "geosite.dat"};
  /**
   * Monitor that releaseRuntimeLock holds while it reads and clears runtimeLock, so two concurrent
   * releases cannot both close the same handle.
   */
  public static final Object lock = new Object();

  /**
   * Each record is "tag,direction,count;" and the tag is everything before the second-to-last
   * comma, so tags may themselves contain commas. For example,
   * "proxy,downlink,120;block,uplink,30;direct,downlink,5;" yields downlink 120 and uplink 30,
   * because only the proxy and block tags are summed.
   */
  public static ReaderCallback2 parseTrafficSnapshot(String rawData) {
    // The trailing ';' requirement means every record, including the last, has a terminator, so
    // indexOf never runs off the end of a well-formed snapshot.
    if (rawData == null || rawData.isEmpty() || rawData.length() > 256 * 1024
        || !rawData.endsWith(";")) {
      throw new IllegalArgumentException("Xray traffic snapshot unavailable");
    }
    long downlink = 0L;
    long uplink = 0L;
    int records = 0;
    int start = 0;
    while (start < rawData.length()) {
      int end = rawData.indexOf(';', start);
      // end == start means an empty record such as ";;", and the 4096 cap bounds work on hostile
      // input.
      if (end <= start || ++records > 4096) {
        throw new IllegalArgumentException("Invalid Xray traffic snapshot");
      }
      String record = rawData.substring(start, end);
      int directionStart = record.lastIndexOf(',');
      int tagStart = directionStart < 0 ? -1 : record.lastIndexOf(',', directionStart - 1);
      // tagStart <= 0 rejects a missing second comma or an empty tag, and directionStart <=
      // tagStart + 1 rejects an empty direction.
      if (tagStart <= 0 || directionStart <= tagStart + 1) {
        throw new IllegalArgumentException("Invalid Xray traffic record");
      }
      String tag = record.substring(0, tagStart);
      String direction = record.substring(tagStart + 1, directionStart);
      String digits = record.substring(directionStart + 1);
      if (!(direction.equals("downlink") || direction.equals("uplink"))
          || !digits.matches("[0-9]{1,19}")) {
        throw new IllegalArgumentException("Invalid Xray traffic record");
      }
      long value;
      try {
        value = Long.parseLong(digits);
      } catch (NumberFormatException exception) {
        throw new IllegalArgumentException("Invalid Xray traffic count");
      }
      if (tag.equals("proxy") || tag.equals("block")) {
        try {
          if (direction.equals("downlink")) {
            // addExact turns overflow of the running totals into an exception instead of silently
            // wrapping negative.
            downlink = Math.addExact(downlink, value);
          } else {
            uplink = Math.addExact(uplink, value);
          }
        } catch (ArithmeticException exception) {
          throw new IllegalArgumentException("Xray traffic snapshot overflow");
        }
      }
      start = end + 1;
    }
    return new ReaderCallback2(downlink, uplink);
  }

  public static void releaseRuntimeLock() {
    synchronized (lock) {
      FileLockHandle handle = runtimeLock;
      if (handle != null) {
        // Both steps run even if one fails, and the field is cleared afterwards either way, so a
        // later acquire does not see a stale handle.
        try {
          ((FileLock) handle.lock).release();
        } catch (IOException exception) {
        }
        try {
          ((RandomAccessFile) handle.file).close();
        } catch (IOException exception) {
        }
        runtimeLock = null;
      }
    }
  }

  /**
   * Record format is three lines: the enum name, this process id, and elapsedRealtime at write
   * time. readRuntimeState relies on exactly these three parts.
   */
  public static void writeRuntimeState(Service service, V2rayState state) {
    AtomicFile file = new AtomicFile(new File(
        service.getApplicationContext().getNoBackupFilesDir(), RUNTIME_STATE_FILE));
    FileOutputStream output = null;
    try {
      // AtomicFile writes to a side file and swaps it in on finishWrite, so a reader sees either
      // the previous record or the new one, never half of each.
      output = file.startWrite();
      output.write((state.name() + "\n" + android.os.Process.myPid() + "\n"
          + SystemClock.elapsedRealtime()).getBytes(StandardCharsets.UTF_8));
      file.finishWrite(output);
    } catch (Exception exception) {
      if (output != null) {
        // Discards the partial side file; the failure is only logged, so callers carry on without
        // a persisted state.
        file.failWrite(output);
      }
      Log.w("V2rayRuntimeState", "Unable to persist Xray runtime state", exception);
    }
  }

  /**
   * Any state other than CONNECTED is returned as stored. CONNECTED is trusted only if the record
   * came from trustedPid and was written no earlier than trustedProcessStartElapsedRealtime, when
   * that value is positive. For example, with trustedPid 1234 and the record
   * "V2RAY_CONNECTED\n1234\n5000", a process start of 4000 gives CONNECTED, but a start of 6000
   * gives DISCONNECTED.
   */
  public static V2rayState readRuntimeState(
      Context context, int trustedPid, long trustedProcessStartElapsedRealtime) {
    AtomicFile file = new AtomicFile(new File(
        context.getApplicationContext().getNoBackupFilesDir(), RUNTIME_STATE_FILE));
    try {
      String state = new String(file.readFully(), StandardCharsets.UTF_8).trim();
      String[] parts = state.split("\\n");
      if (parts.length == 3) {
        V2rayState runtimeState = V2rayState.valueOf(parts[0]);
        if (runtimeState != V2rayState.V2RAY_CONNECTED) {
          return runtimeState;
        }
        int processId = Integer.parseInt(parts[1]);
        long processStartedAt = Long.parseLong(parts[2]);
        // elapsedRealtime counts from boot, so a stored time later than now cannot come from the
        // current boot and is rejected.
        long now = SystemClock.elapsedRealtime();
        return trustedPid > 0 && processId == trustedPid && processStartedAt > 0
            && processStartedAt <= now
            && (trustedProcessStartElapsedRealtime <= 0
                || processStartedAt >= trustedProcessStartElapsedRealtime)
            ? runtimeState
            : V2rayState.V2RAY_DISCONNECTED;
      }
    } catch (FileNotFoundException exception) {
      return V2rayState.V2RAY_DISCONNECTED;
    } catch (Exception exception) {
      // Wrong enum names and unparsable numbers land here; a record with the wrong number of lines
      // falls through silently. Both cases report DISCONNECTED.
      Log.w("V2rayRuntimeState", "Ignoring invalid Xray runtime state", exception);
    }
    return V2rayState.V2RAY_DISCONNECTED;
  }

  public static void verifyPath(File file) throws IOException {
    // A path that goes through a symbolic link or contains "." or ".." segments resolves
    // differently from its absolute form and is rejected.
    if (!file.getCanonicalFile().equals(file.getAbsoluteFile())) {
      throw new IOException("geo_path_invalid");
    }
    File parent;
    // Walks up from the target through each ancestor that does not exist, stopping at the first
    // existing one.
    for (File current = file.getAbsoluteFile(); current != null && !current.exists();
        current = parent) {
      parent = current.getParentFile();
      if (parent != null && parent.isDirectory()) {
        String[] names = parent.list();
        if (names == null) {
          throw new IOException("geo_storage_io");
        }
        // A missing entry that its parent still lists is a dangling link.
        for (String name : names) {
          if (name.equals(current.getName())) {
            throw new IOException("geo_path_invalid");
          }
        }
      }
    }
  }

  public static DodoGeoDataStore.Store createGeodataStore(Context context) throws IOException {
    // The files directory is canonicalised first; otherwise a symlinked app directory would make
    // every child fail verifyPath's canonical comparison.
    File directory = new File(context.getFilesDir().getCanonicalFile(), "dodo-geodata");
    return new DodoGeoDataStore.Store(directory, name -> context.getAssets().open(name),
        new DodoGeoDataStore.AndroidPointerStore(new File(directory, "current.json")));
  }

  public static void ensureDirectory(File directory) throws IOException {
    verifyPath(directory);
    // Parsed as (missing and mkdirs failed) or not a directory, so an existing regular file at
    // this path is also rejected.
    if (!directory.exists() && !directory.mkdirs() || !directory.isDirectory()) {
      throw new IOException("geo_storage_io");
    }
    // Checked again after creation, because the entry now exists and must still resolve to itself
    // rather than through a link.
    verifyPath(directory);
  }

  /**
   * Returns the whole stream when it holds at most limit bytes. With limit 8, for example, a first
   * read of 10 bytes throws before anything is buffered, so memory never grows past limit.
   */
  public static byte[] readLimited(InputStream input, int limit) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    while (true) {
      int read = input.read(buffer);
      if (read == -1) {
        return output.toByteArray();
      }
      if (output.size() + read > limit) {
        break;
      }
      output.write(buffer, 0, read);
    }
    throw new IOException("geo_manifest_invalid");
  }

  /**
   * Accepts two lowercase hex SHA-256 digests joined by '-', the same lowercase form that toHex
   * produces; uppercase hex is rejected.
   */
  public static boolean isDigestPair(String value) {
    return value != null && value.matches("[a-f0-9]{64}-[a-f0-9]{64}");
  }

  public static void verifyFile(File file, JsonFile manifest, String name) throws IOException {
    verifyPath(file);
    // The path check, regular-file check and size comparison all run before any hashing, so a
    // wrong file costs no full read.
    if (!file.isFile()) {
      throw new IOException("geo_integrity");
    }
    long size = expectedSize(manifest, name);
    if (file.length() != size) {
      throw new IOException("geo_integrity");
    }
    try (InputStream input = new FileInputStream(file)) {
      MessageDigest digest;
      try {
        digest = MessageDigest.getInstance("SHA-256");
      } catch (NoSuchAlgorithmException exception) {
        throw new IOException("geo_integrity");
      }
      byte[] buffer = new byte[32768];
      long total = 0L;
      while (true) {
        int read = input.read(buffer);
        if (read == -1) {
          break;
        }
        total += read;
        // Stops early if the file grows past its expected size while it is being read. 67108864
        // bytes is 64 MiB, a hard cap that applies whatever the manifest says.
        if (total > size || total > 67108864L) {
          throw new IOException("geo_integrity");
        }
        digest.update(buffer, 0, read);
      }
      // The hash is compared as an exact string, so the manifest's sha256 value must be lowercase
      // hex to match.
      if (total != size || !toHex(digest.digest()).equals(expectedSha256(manifest, name))) {
        throw new IOException("geo_integrity");
      }
    }
  }

  /**
   * Streams input to file while hashing it, and accepts the copy only when its byte count and
   * digest match the manifest entry for name. Any existing file at that path is truncated when it
   * is opened.
   */
  public static void copyVerified(InputStream input, File file, JsonFile manifest, String name)
      throws IOException {
    verifyPath(file);
    MessageDigest digest;
    try {
      digest = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException exception) {
      throw new IOException("geo_integrity");
    }
    long size = expectedSize(manifest, name);
    try (FileOutputStream output = new FileOutputStream(file)) {
      byte[] buffer = new byte[32768];
      long total = 0L;
      while (true) {
        int read = input.read(buffer);
        if (read == -1) {
          break;
        }
        total += read;
        if (total > size || total > 67108864L) {
          throw new IOException("geo_integrity");
        }
        output.write(buffer, 0, read);
        digest.update(buffer, 0, read);
      }
      if (total != size || !toHex(digest.digest()).equals(expectedSha256(manifest, name))) {
        throw new IOException("geo_integrity");
      }
      // Flushes to storage only after verification succeeds, so a returned file is both correct
      // and durable.
      output.getFD().sync();
    }
  }

  /**
   * Rejects input above 2 MiB in chars or UTF-8 bytes, checks inbounds, outbounds, routing and
   * tags, and then either returns a config it already recognises or adds the DNS collector.
   */
  public static String buildTunConfig(String rawConfig) {
    if (rawConfig == null || rawConfig.length() > 2 * 1024 * 1024
        || rawConfig.getBytes(StandardCharsets.UTF_8).length > 2 * 1024 * 1024) {
      throw invalidConfig();
    }
    try {
      JSONObject root = new JSONObject(rawConfig);
      JSONArray inbounds = optArray(root, "inbounds");
      if (inbounds == null) {
        throw invalidConfig();
      }
      JSONArray outbounds = optArray(root, "outbounds");
      if (outbounds == null) {
        throw invalidConfig();
      }
      // Caps on array sizes bound the later scans, and at least one outbound is required.
      if (inbounds.length() > 256 || outbounds.length() == 0 || outbounds.length() > 2048) {
        throw invalidConfig();
      }
      HashSet<String> tags = new HashSet<>();
      int tunInbounds = 0;
      String tunTag = null;
      for (int index = 0; index < inbounds.length(); index++) {
        JSONObject inbound = asJsonObject(inbounds.opt(index));
        String tag = readTag(inbound);
        // Inbound tags must be unique. Exactly one tun inbound is allowed, and it must carry a
        // tag, because the added rule and the loopback outbound both refer to it.
        if (tag != null && !tags.add(tag)) {
          throw invalidConfig();
        }
        if ("tun".equals(inbound.optString("protocol"))) {
          tunInbounds++;
          tunTag = tag;
        }
      }
      if (tunInbounds != 1 || tunTag == null) {
        throw invalidConfig();
      }
      LinkedHashSet<String> payloadTags = new LinkedHashSet<>();
      for (int index = 0; index < outbounds.length(); index++) {
        String tag = readTag(asJsonObject(outbounds.opt(index)));
        if (tag != null) {
          // Outbound tags must be unique among outbounds. payloadTags keeps them in declaration
          // order for selector expansion, and tags also gets them so new tags avoid them.
          if (!payloadTags.add(tag)) {
            throw invalidConfig();
          }
          tags.add(tag);
        }
      }
      JSONObject routing = optObject(root, "routing");
      if (routing == null) {
        routing = new JSONObject();
      }
      JSONArray rules = optArray(routing, "rules");
      if (rules == null) {
        rules = new JSONArray();
      }
      if (rules.length() > 8192) {
        throw invalidConfig();
      }
      for (int index = 0; index < rules.length(); index++) {
        // Only checks that each rule is an object; anything else throws through asJsonObject.
        asJsonObject(rules.opt(index));
      }
      JSONArray balancers = optArray(routing, "balancers");
      if (balancers != null) {
        for (int index = 0; index < balancers.length(); index++) {
          String tag = readTag(asJsonObject(balancers.opt(index)));
          if (tag != null) {
            tags.add(tag);
          }
        }
      }
      JSONObject dns = optObject(root, "dns");
      if (dns == null) {
        // With no dns block at all, a default with two plain IP servers is inserted, which gives
        // findDnsServer an upstream. This also happens on the already-rewritten path below.
        dns = new JSONObject().put("servers", new JSONArray()
            .put("8.8.8.8").put("8.8.4.4"));
        root.put("dns", dns);
      }
      JSONObject firstRule = rules.optJSONObject(0);
      // If the first rule and its outbound already have exactly the shape added below, the config
      // is returned as is. Running the method twice therefore does not stack a second collector.
      if (isDnsHijackRule(firstRule, tunTag)
          && hasDnsOutbound(outbounds, firstRule.optString("outboundTag"), tunTag)) {
        String config = root.toString();
        if (config.length() > 2 * 1024 * 1024
            || config.getBytes(StandardCharsets.UTF_8).length > 2 * 1024 * 1024) {
          throw invalidConfig();
        }
        return config;
      }
      // Every string value anywhere in the config, but no key, joins tags, so a generated tag
      // cannot equal any name the config uses. The walk is capped at 65536 values.
      collectStrings(root, tags, 0, new int[] {64 * 1024});
      // This must run before collectSelectorTags; otherwise an empty selector entry would stay in
      // the list, every candidate would start with it, and uniqueTag would reject them all.
      limitObservatories(root, routing, payloadTags);
      ArrayList<String> selectorTags = collectSelectorTags(root, routing);
      String collectorTag = uniqueTag(TUN_DNS_TAG, tags, selectorTags);
      // The collector tag is reserved before the forward tag is chosen, so the two never coincide.
      tags.add(collectorTag);
      DnsServer server = findDnsServer(dns);
      String forwardTag = server == null
          ? null : uniqueTag(TUN_DNS_FORWARD_TAG, tags, selectorTags);
      // qType 1,28 covers A and AAAA queries, which the dns outbound answers itself.
      JSONArray dnsRules = new JSONArray().put(new JSONObject()
          .put("action", "hijack")
          .put("qType", "1,28"));
      JSONObject dnsSettings = new JSONObject().put("rules", dnsRules);
      JSONObject collectorOutbound = new JSONObject()
          .put("tag", collectorTag)
          .put("protocol", "dns")
          .put("settings", dnsSettings);
      // With an upstream, other query types are passed to the rewrite address. They are dialed
      // through the loopback outbound, which sends them back into routing as traffic from the tun
      // inbound.
      if (server != null) {
        dnsSettings
            .put("rewriteAddress", (String) server.address)
            .put("rewritePort", server.port)
            .put("rewriteNetwork", (String) server.network);
        dnsRules.put(new JSONObject().put("action", "direct"));
        collectorOutbound.put("streamSettings", new JSONObject()
            .put("sockopt", new JSONObject().put("dialerProxy", forwardTag)));
      } else {
        // Without an upstream, other query types are answered with DNS response code 5, Refused.
        dnsRules.put(new JSONObject().put("action", "return").put("rCode", 5));
      }
      outbounds.put(collectorOutbound);
      if (forwardTag != null) {
        outbounds.put(new JSONObject()
            .put("tag", forwardTag)
            .put("protocol", "loopback")
            .put("settings", new JSONObject().put("inboundTag", tunTag)));
      }
      // Exactly six keys, which is the count isDnsHijackRule checks when it recognises this rule
      // on a later call.
      JSONObject collectorRule = new JSONObject()
          .put("type", "field")
          .put("inboundTag", new JSONArray().put(tunTag))
          .put("ip", new JSONArray().put(TUN_DNS_ADDRESS + "/32"))
          .put("port", "53")
          .put("network", "tcp,udp")
          .put("outboundTag", collectorTag);
      // Prepended so this rule matches before any user rule that might otherwise catch port-53
      // traffic.
      JSONArray updatedRules = new JSONArray().put(collectorRule);
      for (int index = 0; index < rules.length(); index++) {
        updatedRules.put(rules.get(index));
      }
      routing.put("rules", updatedRules);
      root.put("routing", routing);
      String config = root.toString();
      // Checked again because the added outbounds and rule can push a config that was near the
      // limit over 2 MiB.
      if (config.length() > 2 * 1024 * 1024
          || config.getBytes(StandardCharsets.UTF_8).length > 2 * 1024 * 1024) {
        throw invalidConfig();
      }
      return config;
    } catch (JSONException exception) {
      throw invalidConfig();
    }
  }

  /**
   * Copies the trimmed address and port into entry only when both are usable; otherwise entry is
   * left unchanged and false is returned.
   */
  public static boolean hasServerAddress(JSONObject server, V2rayConfig entry) {
    String address = server.optString("address", "").trim();
    int port = server.optInt("port", 0);
    if (!address.isEmpty() && port >= 1 && port <= 65535) {
      entry.host = address;
      entry.port = Integer.toString(port);
      return true;
    }
    return false;
  }

  /**
   * Pads only values below ten, so 7 gives "07" and 42 stays "42".
   */
  public static String twoDigits(int value) {
    if (value < 10) {
      return "0" + value;
    }
    return "" + value;
  }

  public static void deleteRecursively(File file) throws IOException {
    // Symbolic links are removed themselves, never followed.
    if (file.getCanonicalFile().equals(file.getAbsoluteFile()) && file.isDirectory()) {
      File[] children = file.listFiles();
      if (children == null) {
        throw new IOException("geo_storage_io");
      }
      for (File child : children) {
        deleteRecursively(child);
      }
    }
    // Success is judged by absence, so a file that is already gone does not fail; a failing child
    // aborts the remaining siblings.
    if (!file.delete() && file.exists()) {
      throw new IOException("geo_storage_io");
    }
  }

  /**
   * Reads files.<name>.sha256 from the manifest; a missing or mistyped key becomes
   * geo_manifest_invalid.
   */
  public static String expectedSha256(JsonFile manifest, String name) throws IOException {
    try {
      return ((JSONObject) manifest.content).getJSONObject("files").getJSONObject(name)
          .getString("sha256");
    } catch (JSONException exception) {
      throw new IOException("geo_manifest_invalid");
    }
  }

  /**
   * Reads files.<name>.size from the manifest; like expectedSha256, any lookup failure becomes
   * geo_manifest_invalid.
   */
  public static long expectedSize(JsonFile manifest, String name) throws IOException {
    try {
      return ((JSONObject) manifest.content).getJSONObject("files").getJSONObject(name)
          .getLong("size");
    } catch (JSONException exception) {
      throw new IOException("geo_manifest_invalid");
    }
  }

  /**
   * One budget of 65536 tags and 2 MiB of estimated JSON is shared across every balancer selector,
   * then observatory and burstObservatory, so expanding many empty selectors cannot multiply the
   * config size without bound.
   */
  public static void limitObservatories(JSONObject root, JSONObject routing,
      LinkedHashSet<String> payloadTags) throws JSONException {
    int[] budget = {64 * 1024, 2 * 1024 * 1024};
    JSONArray balancers = optArray(routing, "balancers");
    if (balancers != null) {
      for (int index = 0; index < balancers.length(); index++) {
        limitSelector(asJsonObject(balancers.get(index)), "selector", payloadTags, budget);
      }
    }
    for (String key : new String[] {"observatory", "burstObservatory"}) {
      JSONObject observer = optObject(root, key);
      if (observer != null && observer.has("subjectSelector")) {
        limitSelector(observer, "subjectSelector", payloadTags, budget);
      }
    }
  }

  public static void limitSelector(JSONObject owner, String key,
      LinkedHashSet<String> payloadTags, int[] budget) throws JSONException {
    LinkedHashSet<String> selectorTags = new LinkedHashSet<>();
    collectTags(owner.get(key), selectorTags);
    // Only a selector containing an empty entry, such as "" or "a," (the split keeps empty
    // pieces), is rewritten, because an empty prefix matches every tag.
    if (!selectorTags.contains("")) {
      return;
    }
    // Estimates the JSON size of the replacement array: 2 bytes for the brackets plus each quoted
    // tag and one separator. For the tags proxy and direct, that is 2 + (7 + 1) + (8 + 1) = 19.
    long requiredBytes = 2;
    for (String tag : payloadTags) {
      requiredBytes += JSONObject.quote(tag)
          .getBytes(StandardCharsets.UTF_8).length + 1;
    }
    if (payloadTags.size() > budget[0] || requiredBytes > budget[1]) {
      throw invalidConfig();
    }
    budget[0] -= payloadTags.size();
    budget[1] -= (int) requiredBytes;
    JSONArray selector = new JSONArray();
    for (String tag : payloadTags) {
      selector.put(tag);
    }
    // The whole selector is replaced by the explicit list of outbound tags, which keeps its
    // effective matches while keeping out the outbounds added later.
    owner.put(key, selector);
  }

  /**
   * Gathers every selector entry, in order and without duplicates, from balancers and both
   * observatory kinds. uniqueTag then treats each entry as a prefix that new tags must not start
   * with.
   */
  public static ArrayList<String> collectSelectorTags(JSONObject root, JSONObject routing)
      throws JSONException {
    LinkedHashSet<String> selectors = new LinkedHashSet<>();
    JSONArray balancers = optArray(routing, "balancers");
    if (balancers != null) {
      for (int index = 0; index < balancers.length(); index++) {
        collectTags(asJsonObject(balancers.get(index)).get("selector"), selectors);
      }
    }
    for (String key : new String[] {"observatory", "burstObservatory"}) {
      JSONObject observer = optObject(root, key);
      if (observer != null && observer.has("subjectSelector")) {
        collectTags(observer.get("subjectSelector"), selectors);
      }
    }
    if (selectors.size() > 4096) {
      throw invalidConfig();
    }
    return new ArrayList<>(selectors);
  }

  public static void collectTags(Object value, LinkedHashSet<String> selectors)
      throws JSONException {
    if (value instanceof String) {
      // The -1 limit keeps trailing empty pieces, so "a," gives "a" and "", which limitSelector
      // then detects.
      for (String tag : ((String) value).split(",", -1)) {
        selectors.add(tag);
      }
      return;
    }
    if (!(value instanceof JSONArray)) {
      throw invalidConfig();
    }
    JSONArray array = (JSONArray) value;
    for (int index = 0; index < array.length(); index++) {
      Object tag = array.get(index);
      if (!(tag instanceof String)) {
        throw invalidConfig();
      }
      selectors.add((String) tag);
    }
  }

  /**
   * Recognises only the exact rule that buildTunConfig prepends. It also accepts any outbound tag
   * that uniqueTag can produce: an optional prefix from '!' to '~' or the private use area, the
   * base name, and an optional suffix -N where N is a positive number without leading zeros.
   */
  public static boolean isDnsHijackRule(JSONObject rule, String tunTag) {
    if (rule == null || rule.length() != 6
        || !"field".equals(rule.optString("type"))
        || !"53".equals(rule.optString("port"))
        || !"tcp,udp".equals(rule.optString("network"))) {
      return false;
    }
    JSONArray inboundTags = rule.optJSONArray("inboundTag");
    JSONArray ips = rule.optJSONArray("ip");
    String outboundTag = rule.optString("outboundTag", "");
    return inboundTags != null && inboundTags.length() == 1
        && tunTag.equals(inboundTags.optString(0))
        && ips != null && ips.length() == 1
        && (TUN_DNS_ADDRESS + "/32").equals(ips.optString(0))
        && outboundTag.matches("(?:[!-~\ue000-\uf8ff])?"
        + TUN_DNS_TAG + "(?:-[1-9][0-9]*)?");
  }

  /**
   * Accepts only a collector outbound built exactly as buildTunConfig builds one. Either it has
   * three keys and refuses other query types, or it has four keys, rewrites to an IP upstream over
   * udp or tcp, and dials through a loopback outbound that feeds back into tunTag. Only the first
   * outbound with the matching tag is examined.
   */
  public static boolean hasDnsOutbound(JSONArray outbounds, String collectorTag,
      String tunTag) {
    for (int index = 0; index < outbounds.length(); index++) {
      JSONObject outbound = outbounds.optJSONObject(index);
      if (outbound == null || !collectorTag.equals(outbound.optString("tag"))) {
        continue;
      }
      JSONObject settings = outbound.optJSONObject("settings");
      if (!"dns".equals(outbound.optString("protocol")) || settings == null) {
        return false;
      }
      JSONArray dnsRules = settings.optJSONArray("rules");
      if (dnsRules == null || dnsRules.length() != 2) {
        return false;
      }
      JSONObject captureRule = dnsRules.optJSONObject(0);
      JSONObject terminalRule = dnsRules.optJSONObject(1);
      if (captureRule == null || captureRule.length() != 2
          || !"hijack".equals(captureRule.optString("action"))
          || !"1,28".equals(captureRule.optString("qType"))
          || terminalRule == null) {
        return false;
      }
      // Refusing variant: tag, protocol and settings only, with settings holding nothing but the
      // two rules.
      if (outbound.length() == 3 && settings.length() == 1
          && terminalRule.length() == 2
          && "return".equals(terminalRule.optString("action"))
          && terminalRule.optInt("rCode") == 5) {
        return true;
      }
      if (outbound.length() != 4 || settings.length() != 4
          || terminalRule.length() != 1
          || !"direct".equals(terminalRule.optString("action"))
          || !isIpAddress(settings.optString("rewriteAddress"))
          || asPort(settings.opt("rewritePort")) == null
          || !("udp".equals(settings.optString("rewriteNetwork"))
          || "tcp".equals(settings.optString("rewriteNetwork")))) {
        return false;
      }
      JSONObject streamSettings = outbound.optJSONObject("streamSettings");
      JSONObject sockopt = streamSettings == null
          ? null : streamSettings.optJSONObject("sockopt");
      if (streamSettings == null || streamSettings.length() != 1
          || sockopt == null || sockopt.length() != 1) {
        return false;
      }
      String forwardTag = sockopt.optString("dialerProxy");
      if (!forwardTag.matches("(?:[!-~\ue000-\uf8ff])?"
          + TUN_DNS_FORWARD_TAG + "(?:-[1-9][0-9]*)?")) {
        return false;
      }
      // The forward outbound must exist with exactly tag, protocol and settings, and its settings
      // may hold only the tun inbound tag.
      for (int forwardIndex = 0; forwardIndex < outbounds.length(); forwardIndex++) {
        JSONObject candidate = outbounds.optJSONObject(forwardIndex);
        if (candidate == null || !forwardTag.equals(candidate.optString("tag"))) {
          continue;
        }
        JSONObject forwardSettings = candidate.optJSONObject("settings");
        return candidate.length() == 3
            && "loopback".equals(candidate.optString("protocol"))
            && forwardSettings != null && forwardSettings.length() == 1
            && tunTag.equals(forwardSettings.optString("inboundTag"));
      }
      return false;
    }
    return false;
  }

  /**
   * Returns the first usable upstream or null. A non-empty script, no servers array, or more than
   * 64 servers gives null, which makes the collector refuse queries other than A and AAAA.
   */
  public static DnsServer findDnsServer(JSONObject dns) throws JSONException {
    Object script = dns.opt("script");
    if (script != null && script != JSONObject.NULL && !"".equals(script)) {
      return null;
    }
    JSONArray servers = dns.optJSONArray("servers");
    if (servers == null || servers.length() > 64) {
      return null;
    }
    for (int index = 0; index < servers.length(); index++) {
      Object rawServer = servers.opt(index);
      String address;
      Integer rawPort;
      if (rawServer instanceof String) {
        address = (String) rawServer;
        rawPort = null;
      } else if (rawServer instanceof JSONObject) {
        JSONObject server = (JSONObject) rawServer;
        Object domains = server.opt("domains");
        // Servers restricted to particular domains, or whose skipFallback is anything other than
        // false or absent, cannot serve as a general upstream and are skipped.
        if ((domains != null && domains != JSONObject.NULL)
            && (!(domains instanceof JSONArray) || ((JSONArray) domains).length() != 0)) {
          continue;
        }
        Object skipFallback = server.opt("skipFallback");
        if ((skipFallback != null && skipFallback != JSONObject.NULL)
            && !Boolean.FALSE.equals(skipFallback)) {
          continue;
        }
        if (!(server.opt("address") instanceof String)) {
          continue;
        }
        address = server.getString("address");
        rawPort = null;
        // A port that is present but invalid skips the whole entry rather than defaulting to 53.
        if (server.has("port")) {
          rawPort = asPort(server.opt("port"));
          if (rawPort == null) {
            continue;
          }
        }
      } else {
        continue;
      }
      // A bare IP is used over udp with its object port or 53. TUN_DNS_ADDRESS is excluded so that
      // queries do not loop back into the collector.
      if (isIpAddress(address) && !TUN_DNS_ADDRESS.equals(address)) {
        return new DnsServer(address,
            rawPort == null ? 53 : rawPort, "udp", 10);
      }
      try {
        URI uri = new URI(address);
        String scheme = uri.getScheme() == null
            ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        String host = uri.getHost();
        if (host != null && host.startsWith("[") && host.endsWith("]")) {
          host = host.substring(1, host.length() - 1);
        }
        if ((("tcp".equals(scheme) || "tcp+local".equals(scheme)) && isIpAddress(host)
            && !TUN_DNS_ADDRESS.equals(host) && uri.getUserInfo() == null
            && uri.getQuery() == null && uri.getFragment() == null
            && (uri.getPath() == null || uri.getPath().isEmpty()))) {
          int port = uri.getPort() == -1 ? 53 : uri.getPort();
          if (port >= 1 && port <= 65535) {
            return new DnsServer(host, port, "tcp", 10);
          }
        }
      } catch (Exception exception) {
        // Malformed entries are ignored.
      }
    }
    return null;
  }

  /**
   * 45 characters is the longest textual IPv6 form, the one with an embedded IPv4 tail.
   */
  public static boolean isIpAddress(String value) {
    if (value == null || value.isEmpty() || value.length() > 45) {
      return false;
    }
    if (value.indexOf(':') >= 0) {
      // The character filter admits only literal address characters, so scoped forms such as a "%"
      // zone are rejected before InetAddress parses the value.
      if (!value.matches("[0-9a-fA-F:.]+")) {
        return false;
      }
      try {
        InetAddress.getByName(value);
        return true;
      } catch (Exception exception) {
        return false;
      }
    }
    String[] parts = value.split("\\.", -1);
    if (parts.length != 4) {
      return false;
    }
    for (String part : parts) {
      if (!part.matches("0|[1-9][0-9]{0,2}") || Integer.parseInt(part) > 255) {
        return false;
      }
    }
    return true;
  }

  public static void collectStrings(Object value, HashSet<String> strings,
      int depth, int[] budget) throws JSONException {
    // Depth beyond 64 levels or more than 65536 visited values of any type, counted through the
    // shared one-element budget, rejects the config.
    if (depth > 64 || --budget[0] < 0) {
      throw invalidConfig();
    }
    if (value instanceof String) {
      strings.add((String) value);
    } else if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      for (int index = 0; index < array.length(); index++) {
        collectStrings(array.get(index), strings, depth + 1, budget);
      }
    } else if (value instanceof JSONObject) {
      JSONObject object = (JSONObject) value;
      for (Iterator<String> keys = object.keys(); keys.hasNext();) {
        collectStrings(object.get(keys.next()), strings, depth + 1, budget);
      }
    }
  }

  /**
   * Tries candidates in a fixed order. A prefixed base is skipped if it starts with any selector
   * entry; otherwise suffixes from none up to tags.size() are tried until one is neither taken nor
   * matched by a selector prefix. For example, with a selector "dodo", every unprefixed candidate
   * is blocked, so "!dodo-app-tun-dns" is returned.
   */
  public static String uniqueTag(String base, HashSet<String> tags,
      ArrayList<String> selectorTags) {
    // Prefixes run through printable ASCII, then the private use area.
    for (int index = 0; index <= 6494; index++) {
      // Index 0 means no prefix, indices 1 to 94 map to '!' through '~', and 95 to 6494 map to
      // U+E000 through U+F8FF.
      char prefix = index <= 94
          ? (char) (index + 32) : (char) (0xE000 + index - 95);
      String tag = (index == 0 ? "" : Character.toString(prefix)) + base;
      boolean reservedPrefix = false;
      for (String selectorTag : selectorTags) {
        if (tag.startsWith(selectorTag)) {
          reservedPrefix = true;
          break;
        }
      }
      if (reservedPrefix) {
        continue;
      }
      // tags.size() + 1 suffixes always include at least one tag that is not already taken, so the
      // only way a prefix can fail is through selector matches.
      for (int suffix = 0; suffix <= tags.size(); suffix++) {
        String candidate = tag + (suffix == 0 ? "" : "-" + suffix);
        if (!tags.contains(candidate)) {
          boolean selectorReferenced = false;
          for (String selectorTag : selectorTags) {
            if (candidate.startsWith(selectorTag)) {
              selectorReferenced = true;
              break;
            }
          }
          if (!selectorReferenced) {
            return candidate;
          }
        }
      }
    }
    // Reached only when all 6495 prefixes are blocked by selector entries.
    throw invalidConfig();
  }

  public static String toHex(byte[] bytes) {
    StringBuilder builder = new StringBuilder(bytes.length * 2);
    for (byte value : bytes) {
      // Each byte is masked to 0–255 and written as two lowercase digits, so the output is 64
      // chars for a SHA-256 digest.
      builder.append(String.format(Locale.US, "%02x", value & 0xff));
    }
    return builder.toString();
  }

  /**
   * Leaves any existing level "8" policy untouched, always enables the outbound uplink and
   * downlink counters, and makes sure a stats object exists.
   */
  public static void enableStats(JSONObject root) throws JSONException {
    JSONObject policy = getOrCreateObject(root, "policy");
    JSONObject levels = getOrCreateObject(policy, "levels");
    if (!levels.has("8")) {
      levels.put("8",
          new JSONObject().put("connIdle", 300).put("downlinkOnly", 1).put("handshake", 4)
              .put("uplinkOnly", 1));
    }
    JSONObject system = getOrCreateObject(policy, "system");
    system.put("statsOutboundUplink", true);
    system.put("statsOutboundDownlink", true);
    getOrCreateObject(root, "stats");
  }

  public static JSONObject getOrCreateObject(JSONObject object, String name)
      throws JSONException {
    Object value = object.opt(name);
    // A missing key or a JSON null is replaced with a new empty object; any other non-object value
    // is a config error.
    if (value != null && value != JSONObject.NULL) {
      if (!(value instanceof JSONObject)) {
        throw new JSONException("Expected an object for " + name);
      }
      return (JSONObject) value;
    }
    JSONObject created = new JSONObject();
    object.put(name, created);
    return created;
  }

  /**
   * A missing key or a JSON null means absent, while a present value of the wrong type is
   * rejected, so callers can tell an optional section apart from a malformed one.
   */
  public static JSONArray optArray(JSONObject object, String name) {
    Object value = object.opt(name);
    if (value == null || value == JSONObject.NULL) {
      return null;
    }
    if (!(value instanceof JSONArray)) {
      throw invalidConfig();
    }
    return (JSONArray) value;
  }

  public static JSONObject optObject(JSONObject object, String name) {
    Object value = object.opt(name);
    return value == null || value == JSONObject.NULL ? null : asJsonObject(value);
  }

  public static JSONObject asJsonObject(Object value) {
    if (!(value instanceof JSONObject)) {
      throw invalidConfig();
    }
    return (JSONObject) value;
  }

  /**
   * Missing, null or empty tags count as untagged. Non-string tags, tags with surrounding
   * whitespace, and tags longer than 256 chars are rejected.
   */
  public static String readTag(JSONObject value) {
    Object tag = value.opt("tag");
    if (tag == null || tag == JSONObject.NULL) {
      return null;
    }
    if (!(tag instanceof String)) {
      throw invalidConfig();
    }
    String textTag = (String) tag;
    if (textTag.isEmpty()) {
      return null;
    }
    if (!textTag.equals(textTag.trim()) || textTag.length() > 256) {
      throw invalidConfig();
    }
    return textTag;
  }

  /**
   * Accepts only whole numbers from 1 to 65535: 53.0 passes, but 53.5 fails. Comparing the double
   * guards against intValue truncation, so 4294967349 narrows to 53 yet is rejected.
   */
  public static Integer asPort(Object value) {
    if (!(value instanceof Number)) {
      return null;
    }
    Number number = (Number) value;
    double rawValue = number.doubleValue();
    int port = number.intValue();
    return port >= 1 && port <= 65535 && rawValue == port ? port : null;
  }

  /**
   * Returns rather than throws, so call sites write "throw invalidConfig()" and the compiler sees
   * that branch end.
   */
  public static IllegalArgumentException invalidConfig() {
    return new IllegalArgumentException("Unsupported Android TUN DNS configuration");
  }
}
