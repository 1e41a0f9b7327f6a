/*
 * Stores the core service's state in a three-line file replaced atomically through AtomicFile: the
 * state name, the writer's pid, and its elapsed-realtime timestamp. Any process can read it back.
 * read trusts a CONNECTED record only if it came from the expected service pid and was stamped
 * after the given cutoff and not in the future. Other states are returned as written without those
 * checks, and every read failure maps to DISCONNECTED.
 */
package dev.cydenor.flutter_v2ray_client.v2ray.utils;

import android.content.Context;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.util.Log;

import dev.cydenor.flutter_v2ray_client.v2ray.utils.AppConfigs.V2RAY_STATES;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/** Persists the core-service state so other processes can read it. */
public abstract class V2rayRuntimeState {
    public static V2RAY_STATES read(Context context, int expectedServicePid,
            long notBeforeElapsedMillis) {
        if (context == null) return V2RAY_STATES.V2RAY_DISCONNECTED;
        AtomicFile file = stateFile(context);
        try {
            String[] lines = new String(file.readFully(),
                    StandardCharsets.UTF_8).trim().split("\\n");
            // After trimming, a well-formed record splits into exactly three lines; any other
            // shape counts as disconnected.
            if (lines.length != 3) return V2RAY_STATES.V2RAY_DISCONNECTED;
            V2RAY_STATES state = V2RAY_STATES.valueOf(lines[0]);
            if (state == V2RAY_STATES.V2RAY_CONNECTED) {
                int pid = Integer.parseInt(lines[1]);
                long acceptedAt = Long.parseLong(lines[2]);
                long now = SystemClock.elapsedRealtime();
                // Take a record written at elapsed time 5000 by pid 1234. A reader expecting pid
                // 1234 with cutoff 4000 gets CONNECTED. A cutoff of 6000, a different pid, or a
                // stamp larger than the current elapsedRealtime (which restarts at boot) yields
                // DISCONNECTED.
                if (expectedServicePid <= 0 || pid != expectedServicePid
                        || acceptedAt <= 0L || acceptedAt > now
                        || (notBeforeElapsedMillis > 0L
                        && acceptedAt < notBeforeElapsedMillis)) {
                    return V2RAY_STATES.V2RAY_DISCONNECTED;
                }
            }
            return state;
        } catch (FileNotFoundException ignored) {
            return V2RAY_STATES.V2RAY_DISCONNECTED;
        } catch (Exception ignored) {
            android.util.Log.w("V2rayRuntimeState",
                    "Ignoring invalid Xray runtime state", ignored);
            return V2RAY_STATES.V2RAY_DISCONNECTED;
        }
    }

    private static AtomicFile stateFile(Context context) {
        // The no-backup directory keeps this file out of automatic backups.
        File dir = context.getApplicationContext().getNoBackupFilesDir();
        return new AtomicFile(new File(dir, "xray-runtime-state"));
    }

    /** Publishes the state with an atomic single-file replacement and an
     * elapsed-time verifier so cold starts cannot trust an old PID. */
    public static void write(Context context, V2RAY_STATES state) {
        if (context == null || state == null) return;
        AtomicFile file = stateFile(context);
        FileOutputStream stream = null;
        try {
            stream = file.startWrite();
            stream.write((state.name() + "\n"
                    + android.os.Process.myPid() + "\n"
                    + SystemClock.elapsedRealtime()).getBytes(StandardCharsets.UTF_8));
            file.finishWrite(stream);
        } catch (Exception ignored) {
            // failWrite discards the partial write, so the previous contents remain readable.
            if (stream != null) file.failWrite(stream);
            android.util.Log.w("V2rayRuntimeState",
                    "Unable to persist Xray runtime state", ignored);
        }
    }
}
