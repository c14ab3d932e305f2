package com.ibm.security.krb5.internal.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The RC4-HMAC primitives of RFC 4757 on raw bytes.
 */
public class ArcFourHmac {

    /** What the signing key is the HMAC of: "signaturekey" and its NUL. */
    public static final byte[] SIGNATURE_KEY = "signaturekey\0".getBytes(StandardCharsets.US_ASCII);

    /** RC4 under the key of len bytes of data from off. */
    public static byte[] crypt(byte[] key, byte[] data, int off, int len, boolean encrypt)
            throws GeneralSecurityException {
        // A new Cipher is made for each call, because RC4 keeps stream state and Cipher instances
        // aren't shared between threads.
        Cipher cipher = Cipher.getInstance("ARCFOUR");
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
        // Only len bytes from off are processed; the output is as long as the input.
        return cipher.doFinal(data, off, len);
    }

    /** The HMAC of the data under the key. */
    public static byte[] hmac(Mac mac, byte[] key, byte[] data) throws GeneralSecurityException {
        // Re-initializes the caller's Mac with this key, so one Mac must not be used by two
        // threads at once.
        mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
        return mac.doFinal(data);
    }

    /** A key usage's 4 bytes, little-endian. */
    public static byte[] intToBytes(int value) {
        // Low byte first: 13 gives {13, 0, 0, 0}.
        return new byte[] {(byte) value, (byte) (value >>> 8), (byte) (value >>> 16), (byte) (value >>> 24)};
    }
}
