package com.ibm.security.krb5.internal.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple DES in CBC mode on raw bytes, without padding, as the DES3 tokens
 * encrypt their sequence numbers.
 */
public class Des3EType {

    /** Mode 1 encrypts, mode 2 decrypts (Cipher.ENCRYPT_MODE, Cipher.DECRYPT_MODE). */
    public static byte[] des3encrypt(byte[] data, byte[] iv, byte[] key, int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "DESede"), new IvParameterSpec(iv));
        // With NoPadding the data length must be a multiple of 8, the block size, or doFinal
        // throws; the iv must be 8 bytes.
        return cipher.doFinal(data);
    }
}
