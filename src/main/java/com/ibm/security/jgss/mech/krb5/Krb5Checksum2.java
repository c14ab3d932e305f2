package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;

/**
 * The checksum of an RFC 1964 token, computed when made: the keyed checksum
 * that goes with the key's encryption type (HMAC-SHA1-DES3-KD for DES3), over
 * the 8-byte header and then the data. useNativeJGSS is not used: this build
 * has no native GSS-API library.
 */
class Krb5Checksum2 {

    private final byte[] checksum;

    Krb5Checksum2(byte[] header, byte[] data, EncryptionKey key, int usage, boolean useNativeJGSS)
            throws GSSException {
        ByteArrayOutputStream input = new ByteArrayOutputStream();
        // Header first, then data; ChecksumComputer uses the reverse order.
        input.writeBytes(header);
        input.writeBytes(data);
        checksum = ChecksumComputer.keyedChecksum(input.toByteArray(), key, usage);
    }

    /** Computes the checksum: done already when made, so this one. */
    Krb5Checksum2 compute() {
        // Returns itself so callers can chain getChecksum.
        return this;
    }

    byte[] getChecksum() {
        return checksum;
    }

    /** True when the checksum received is this one. */
    boolean verify(byte[] received) {
        // Compares every byte; arrays of different lengths never match, and neither does a null
        // received value.
        return Arrays.equals(checksum, received);
    }
}
