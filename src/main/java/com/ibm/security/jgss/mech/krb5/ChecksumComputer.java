package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;

import org.apache.kerby.kerberos.kerb.KrbException;
import org.apache.kerby.kerberos.kerb.crypto.CheckSumHandler;
import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;
import org.ietf.jgss.GSSException;

/**
 * The checksum of a token (RFC 4121 section 4.2.4): the keyed checksum that
 * goes with the key's encryption type, over the data and then the token header.
 * useNativeJGSS is not used: this build has no native GSS-API library.
 */
class ChecksumComputer {

    private final byte[] header;
    private final byte[] data;
    private final EncryptionKey key;
    private final int usage;

    /**
     * The usage selects the derived key, so sender and receiver must pass the same one.
     */
    ChecksumComputer(byte[] header, byte[] data, EncryptionKey key, boolean useNativeJGSS, int usage) {
        this.header = header;
        this.data = data;
        this.key = key;
        this.usage = usage;
    }

    byte[] compute() throws GSSException {
        ByteArrayOutputStream input = new ByteArrayOutputStream();
        // Data comes before header here, unlike Krb5Checksum2, which puts the header first;
        // swapping the order changes every checksum.
        input.writeBytes(data);
        input.writeBytes(header);
        return keyedChecksum(input.toByteArray(), key, usage);
    }

    /** The keyed checksum that goes with the key's encryption type. */
    static byte[] keyedChecksum(byte[] input, EncryptionKey key, int usage) throws GSSException {
        try {
            // The checksum type comes from the key's encryption type, not from the caller.
            return CheckSumHandler.getCheckSumHandler(EncryptionHandler.getEncHandler(key.getEType()).checksumType())
                    .checksumWithKey(input, key.getBytes(), usage);
        } catch (KrbException e) {
            throw new GSSException(GSSException.FAILURE, 0, "Checksum: " + e.getMessage());
        }
    }
}
