/*
 * Stand-in for the maker's com.ibm.crypto.provider.AESKeySpec, which belongs to
 * its own JCE provider and can't be had here: a KeySpec holding the AES key bytes.
 */
package com.ibm.crypto.provider;

import java.security.spec.KeySpec;

public class AESKeySpec implements KeySpec {

    private final byte[] key;

    public AESKeySpec(byte[] key) {
        this.key = key.clone();
    }
}
