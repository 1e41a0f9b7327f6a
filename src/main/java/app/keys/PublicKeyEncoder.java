package app.keys;

import curve.CurvePoint;

import encoding.LimbCodec;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import keyparams.PrivateKeyParams;
import keyparams.PublicKeyParams;

import signing.Signer;

import util.ByteRanges;

public final class PublicKeyEncoder extends ByteArrayOutputStream {

    // 0 wipes the buffer contents on reset, any other value resets normally
    public final int mode;

    public PublicKeyEncoder(int i) {
        super();
        this.mode = i;
    }

    public final byte[] getBuffer() {
        return this.buf;
    }

    @Override // java.io.ByteArrayOutputStream
    public void reset() {
        if (this.mode != 0) {
            super.reset();
        } else {
            synchronized (this) {
                Arrays.fill(this.buf, 0, this.count, (byte) 0);
                this.count = 0;
            }
        }
    }

    /**
     * Signs the bytes written so far (buf up to count) together with the 32-byte public key
     * encoding, then resets the stream; in mode 0 that reset wipes the signed bytes.
     */
    public synchronized byte[] encodePoint(PrivateKeyParams keyParams) {
        PublicKeyParams publicKey;
        byte[] signature = new byte[64];
        byte[] buffer = this.buf;
        int count = this.count;
        // The public key is derived once per key and cached; locking on keyBytes keeps two
        // concurrent callers from both deriving it.
        synchronized (keyParams.keyBytes) {
            if (keyParams.cachedPublicKey == null) {
                keyParams.cachedPublicKey = new PublicKeyParams(Signer.derivePublicKey(keyParams.keyBytes));
            }
            publicKey = keyParams.cachedPublicKey;
        }
        byte[] encoded = new byte[32];
        CurvePoint point = (CurvePoint) publicKey.publicPoint;
        if (point == null) {
            throw new NullPointerException("'publicPoint' cannot be null");
        }
        int[] coords = (int[]) point.coords;
        ByteRanges.check(encoded, 0, 32);
        // Fills a 32-byte value from the coordinate limbs in two passes at offsets 0 and 16.
        LimbCodec.encodeLimbs(10, 0, encoded, coords);
        LimbCodec.encodeLimbs(15, 16, encoded, coords);
        // the low bit of the first coordinate goes into the top bit of the last byte
        encoded[31] = (byte) (((coords[0] & 1) << 7) | encoded[31]);
        Signer.sign(keyParams.keyBytes, encoded, (byte) 0, buffer, count, signature);
        // Runs only after signing, because buffer and count point at the same array that the reset
        // clears.
        reset();
        return signature;
    }
}
