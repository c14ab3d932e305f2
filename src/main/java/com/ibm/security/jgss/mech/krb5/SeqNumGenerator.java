package com.ibm.security.jgss.mech.krb5;

/**
 * The key usage of the RFC 1964 token checksums, the same on both sides: 23,
 * the usage of DES3 signing.
 */
class SeqNumGenerator {

    static int keyUsage() {
        // Both sides must use the same usage or the checksums won't match.
        return 23;
    }
}
