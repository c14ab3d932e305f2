package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * The nonces of KDC requests: random, non-negative 32-bit values.
 */
public final class Nonce {

    private static final SecureRandom random = new SecureRandom();

    private Nonce() {
    }

    public static int value() {
        // Clearing the sign bit keeps the value between 0 and 2^31 - 1.
        return random.nextInt() & 0x7FFFFFFF;
    }
}
