package com.ibm.security.krb5.internal.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * Runs a cipher its maker has set up over data.
 */
public class CryptoHelper {

    /** The cipher's setup decides the direction: RC4, the one used here, runs the same both ways. */
    public static byte[] crypt(Cipher cipher, byte[] data, boolean encrypt) throws GeneralSecurityException {
        // doFinal returns the cipher to its state after init, so the same cipher can be run again.
        return cipher.doFinal(data);
    }
}
