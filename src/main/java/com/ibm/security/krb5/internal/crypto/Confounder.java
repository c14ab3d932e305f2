/*
 * Returns size random bytes drawn from one SecureRandom that every caller shares.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * Random confounders.
 */
public class Confounder {

    private static final SecureRandom random = new SecureRandom();

    /**
     * A size of 0 gives an empty array, and a negative size throws NegativeArraySizeException.
     */
    public static byte[] bytes(int size) {
        byte[] bytes = new byte[size];
        random.nextBytes(bytes);
        return bytes;
    }
}
