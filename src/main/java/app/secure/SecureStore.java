/*
 * Persists one string encrypted under a per-store AES-256-GCM key held in AndroidKeyStore, as a
 * small JSON state file in the no-backup directory, with a separate one-byte revocation marker
 * beside it. saveSecret encrypts with a cipher-chosen IV and store-name AAD and passes the bytes
 * to writeAtomically, which replaces the file, narrows its permissions and fsyncs the directory.
 * loadSecret does a bounded read, checks the JSON shape and sizes, then decrypts. clearRevoked,
 * readRevokedMarker, setRevoked, saveSecret and loadSecret each hold the static LOCK, which
 * serializes all instances in the process. A key is generated only while no state file exists.
 */
package app.secure;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.AtomicFile;
import android.util.Base64;

import streams.Closeables;

import common.KeyedValue;

import util.AppPackages;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.NoSuchElementException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

// Keeps one string encrypted with an AndroidKeyStore AES-GCM key, plus a one-byte revocation marker.
public final class SecureStore {
    /**
     * Upper bound, in UTF-8 bytes, on the plaintext; loadSecret also derives its read limit and
     * ciphertext-size check from it.
     */
    public final int maxPayloadSize;
    public final File stateDir;
    public final AtomicFile stateFile;
    public final AtomicFile revokedFile;
    public final String keyAlias;
    public final byte[] aad;
    /**
     * The lock is static, so two stores with different names still block each other.
     */
    public static final Object LOCK = new Object();

    public SecureStore(int maxPayloadSize, Context context, String storeName) {
        this.maxPayloadSize = maxPayloadSize;
        File noBackup = context.getNoBackupFilesDir();
        // Placing the state under getNoBackupFilesDir keeps it out of automatic backups, so it is
        // not restored onto a device that lacks the keystore key.
        this.stateDir = new File(noBackup, "dodo-secure-v1");
        this.stateFile = new AtomicFile(new File(this.stateDir, storeName.concat(".state")));
        this.revokedFile = new AtomicFile(new File(this.stateDir, storeName.concat(".revoked")));
        // Each store name gets its own key alias, so stores with different names never share a
        // key.
        this.keyAlias = KeyedValue.concat("app.dodo.dalnetro.secure.", storeName, "");
        
        String prefix = "DODO-PRIVATE-STATE-V1:";
        // This becomes the GCM additional authenticated data, so decrypting with another store
        // name's AAD fails the tag check.
        String aadText = prefix.concat(storeName);
        byte[] aadBytes = aadText.getBytes(StandardCharsets.UTF_8);
        this.aad = aadBytes;
    }

    /**
     * Creates a missing directory and fsyncs its parent so the new directory entry is durable. It
     * then writes through AtomicFile, so readers see either the old or the new contents, and
     * fsyncs the directory to persist the rename. On any failure, failWrite discards the partial
     * write and the error is rethrown.
     */
    public final void writeAtomically(AtomicFile file, byte[] bytes) throws ErrnoException, IOException {
        File baseDir = this.stateDir;
        if (!baseDir.isDirectory()) {
            if (!baseDir.mkdirs()) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            File parentDir = baseDir.getParentFile();
            syncDirectory(parentDir);
        }
        FileOutputStream stream = file.startWrite();
        try {
            stream.write(bytes);
            file.finishWrite(stream);
            
            // Restrict the written file to owner-only access
            File baseFile = file.getBaseFile();
            // Access is first cleared for everyone and then granted to the owner only; in the
            // reverse order the second call would also remove the owner's access.
            baseFile.setReadable(false, false);
            baseFile.setReadable(true, true);
            baseFile.setWritable(false, false);
            baseFile.setWritable(true, true);
            syncDirectory(baseDir);
        } catch (Throwable e) {
            file.failWrite(stream);
            throw e;
        }
    }

    /**
     * Deletes the marker and then checks that neither the base path nor the second path derived
     * from it still exists, throwing if one does. The directory fsync makes the deletion durable.
     */
    public final void clearRevoked() throws ErrnoException {
        synchronized (LOCK) {
            this.revokedFile.delete();
            File baseFile = this.revokedFile.getBaseFile();
            if (baseFile.exists() || new File(baseFile.getPath() + "").exists()) {
                throw new IllegalStateException("Check failed.");
            }
            File baseDir = this.stateDir;
            if (baseDir.exists()) {
                syncDirectory(baseDir);
            }
        }
    }

    /**
     * Returns null when no marker exists, false for byte 0 and true for byte 1. An empty file
     * throws NoSuchElementException, any other byte throws IllegalStateException, and readBounded
     * with limit 1 rejects a longer file.
     */
    public final Boolean readRevokedMarker() throws IOException {
        synchronized (LOCK) {
            File baseFile = this.revokedFile.getBaseFile();
            if (!baseFile.exists() && !new File(baseFile.getPath() + "").exists()) {
                return null;
            }
            // read up to 1 byte
            byte[] b = readBounded(this.revokedFile, 1);
            if (b.length == 0) {
                throw new NoSuchElementException("Array is empty.");
            }
            if (b.length != 1) {
                throw new IllegalArgumentException("Array has more than one element.");
            }
            byte firstByte = b[0];
            if (firstByte == 0) {
                return false;
            }
            if (firstByte == 1) {
                return true;
            }
            throw new IllegalStateException("invalid_marker");
        }
    }

    /**
     * Revocation is sticky: if the stored marker is already 1, setRevoked(false) still writes 1,
     * and only clearRevoked resets it. The nested lock taken by readRevokedMarker is fine because
     * Java monitors are reentrant. A corrupt marker makes the read throw, so nothing is written.
     */
    public final void setRevoked(boolean revoked) throws ErrnoException, IOException {
        synchronized (LOCK) {
            Boolean r = readRevokedMarker();
            boolean current = Boolean.TRUE.equals(r);
            byte value = (revoked || current) ? (byte) 1 : (byte) 0;
            byte[] bytes = new byte[1];
            bytes[0] = value;
            writeAtomically(this.revokedFile, bytes);
        }
    }

    /**
     * Returns an existing key from AndroidKeyStore if there is one; otherwise it throws when
     * createIfAbsent is false. When createIfAbsent is true, it refuses to create a key if a state
     * file already exists, because that file was sealed with a key that is gone and a new key
     * could never open it. Purpose 3 is ENCRYPT | DECRYPT.
     */
    public final javax.crypto.SecretKey getOrCreateKey(boolean createIfAbsent) throws IOException, java.security.InvalidAlgorithmParameterException, java.security.KeyStoreException, java.security.NoSuchAlgorithmException, java.security.NoSuchProviderException, java.security.UnrecoverableKeyException, java.security.cert.CertificateException {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        String alias = this.keyAlias;
        
        java.security.Key rawKey = ks.getKey(alias, null);
        javax.crypto.SecretKey existing = null;
        if (rawKey instanceof javax.crypto.SecretKey) {
            existing = (javax.crypto.SecretKey) rawKey;
        }
        
        if (existing != null) {
            return existing;
        }

        if (createIfAbsent) {
            // A new key is only generated while no state file exists yet
            File baseFile = this.stateFile.getBaseFile();
            boolean shouldCreate = !baseFile.exists()
                    && !new File(AppPackages.concat(baseFile.getPath(), "")).exists();
            if (!shouldCreate) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            
            KeyGenerator kg = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(alias, 3)
                    .setBlockModes("GCM")
                    .setEncryptionPaddings("NoPadding")
                    .setKeySize(256)
                    .build();
            kg.init(spec);
            return kg.generateKey();
        }
        throw new IllegalArgumentException("Failed requirement.");
    }

    public final void saveSecret(String secret) throws ErrnoException, IOException, java.security.InvalidAlgorithmParameterException, java.security.InvalidKeyException, java.security.KeyStoreException, java.security.NoSuchAlgorithmException, java.security.NoSuchProviderException, java.security.UnrecoverableKeyException, java.security.cert.CertificateException, javax.crypto.BadPaddingException, javax.crypto.IllegalBlockSizeException, javax.crypto.NoSuchPaddingException, org.json.JSONException {
        synchronized (LOCK) {
            // The size check is on UTF-8 bytes before encryption; with maxPayloadSize 64, a
            // 65-byte secret throws.
            byte[] secretBytes = secret.getBytes(StandardCharsets.UTF_8);
            if (secretBytes.length > this.maxPayloadSize) {
                throw new IllegalArgumentException("Failed requirement.");
            }

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Mode 1 is ENCRYPT_MODE. No IV is passed, so the cipher generates a fresh one on each
            // save, and getIV reads it back for storage.
            cipher.init(1, getOrCreateKey(true));
            cipher.updateAAD(this.aad);
            
            byte[] ivBytes = cipher.getIV();
            // GCM appends its 16-byte tag, so the data is 16 bytes longer than the plaintext.
            byte[] dataBytes = cipher.doFinal(secretBytes);

            // Flag 2 is Base64.NO_WRAP, so the encoded IV and ciphertext contain no line breaks.
            JSONObject json = new JSONObject()
                    .put("", 1)
                    .put("", Base64.encodeToString(ivBytes, 2))
                    .put("data", Base64.encodeToString(dataBytes, 2));
            
            byte[] outputBytes = json.toString().getBytes(StandardCharsets.UTF_8);
            writeAtomically(this.stateFile, outputBytes);
        }
    }

    public final String loadSecret() throws IOException, java.security.InvalidAlgorithmParameterException, java.security.InvalidKeyException, java.security.KeyStoreException, java.security.NoSuchAlgorithmException, java.security.NoSuchProviderException, java.security.UnrecoverableKeyException, java.security.cert.CertificateException, javax.crypto.BadPaddingException, javax.crypto.IllegalBlockSizeException, javax.crypto.NoSuchPaddingException, org.json.JSONException {
        synchronized (LOCK) {
            // A missing state file means nothing has been saved and yields null, unlike corrupt or
            // undecryptable state, which throws.
            File baseFile = this.stateFile.getBaseFile();
            boolean exists = baseFile.exists();
            String absPath = baseFile.getPath() + "";
            if (!exists && !new File(absPath).exists()) {
                return null;
            }

            // With maxPayloadSize 1000 the limit is 6096 bytes, which covers Base64 growth of the
            // 1016-byte ciphertext (about 1356 chars) plus the IV and the JSON framing.
            int limit = (this.maxPayloadSize * 2) + 4096;
            byte[] fileBytes = readBounded(this.stateFile, limit);
            String jsonString = new String(fileBytes, StandardCharsets.UTF_8);
            
            JSONObject json = new JSONObject(jsonString);
            // Exactly three entries and version 1 are required, so extra or missing fields are
            // rejected before anything is decoded.
            if (json.length() != 3 || json.getInt("") != 1) {
                throw new IllegalArgumentException("Failed requirement.");
            }

            byte[] iv = Base64.decode(json.getString(""), 2);
            byte[] data = Base64.decode(json.getString("data"), 2);

            // The IV must be 12 bytes. The data must be at least 16 bytes, which is the tag alone
            // for an empty secret, and at most maxPayloadSize + 16.
            if (iv.length != 12 || !(16 <= data.length && data.length <= (this.maxPayloadSize + 16))) {
                throw new IllegalArgumentException("Failed requirement.");
            }

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Mode 2 is DECRYPT_MODE. Passing false means a missing key throws instead of being
            // created. A 128-bit tag matches the 16-byte tag written on save; a wrong key, AAD or
            // IV, or tampered data, makes doFinal throw.
            cipher.init(2, getOrCreateKey(false), new GCMParameterSpec(128, iv));
            cipher.updateAAD(this.aad);

            byte[] plainBytes = cipher.doFinal(data);
            if (plainBytes.length > this.maxPayloadSize) {
                throw new IllegalArgumentException("Failed requirement.");
            }

            return new String(plainBytes, StandardCharsets.UTF_8);
        }
    }
    
    /**
     * Reads in 4096-byte chunks and throws as soon as the running total would exceed maxSize, so
     * an oversized file is never fully buffered. With maxSize 1 and a 2-byte file, the first read
     * returns 2 and 0 + 2 > 1 throws. The stream is closed on both paths.
     */
    public static byte[] readBounded(AtomicFile file, int maxSize) throws IOException {
        FileInputStream stream = file.openRead();
        byte[] result;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            while (true) {
                int bytesRead = stream.read(buffer);
                if (bytesRead < 0) {
                    break;
                }
                if (out.size() + bytesRead > maxSize) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                out.write(buffer, 0, bytesRead);
            }
            result = out.toByteArray();
        } catch (Throwable t) {
            try {
                throw t;
            } finally {
                Closeables.closeFinally(stream, t);
            }
        }
        stream.close();
        return result;
    }

    /**
     * Opens the directory read-only and fsyncs the descriptor so that created, renamed or deleted
     * entries reach storage. A path that is not a directory throws, and the descriptor is closed
     * in finally.
     */
    public static void syncDirectory(File dir) throws ErrnoException {
        if (!dir.isDirectory()) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        FileDescriptor fd = Os.open(dir.getAbsolutePath(), OsConstants.O_RDONLY, 0);
        try {
            Os.fsync(fd);
        } finally {
            Os.close(fd);
        }
    }
}
