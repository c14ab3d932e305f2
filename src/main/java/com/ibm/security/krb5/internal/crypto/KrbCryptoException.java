package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;

/**
 * A cryptographic operation that failed: an unsupported type, a wrong key, altered data.
 */
public class KrbCryptoException extends KrbException {

    private static final long serialVersionUID = 1L;

    public KrbCryptoException(String message) {
        // CryptoEngine passes only the cause's message here, not the cause itself.
        super(message, true);
    }
}
