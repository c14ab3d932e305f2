package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;

/**
 * The options of an AP-REQ (APOptions ::= KerberosFlags), RFC 4120 section 5.5.1.
 */
public class APOptions {

    public static final int USE_SESSION_KEY = 1;
    public static final int MUTUAL_REQUIRED = 2;

    // bit 0 is the most significant bit of the first byte
    private final byte[] bits = new byte[4];

    public APOptions(int... options) {
        for (int option : options) {
            // MUTUAL_REQUIRED (2) sets 0x20 in byte 0. An option of 32 or more throws
            // ArrayIndexOutOfBoundsException.
            bits[option / 8] |= 0x80 >>> (option % 8);
        }
    }

    public APOptions(DerInputStream in) throws IOException {
        byte[] value = in.getBitString();
        // Only the first 32 bits are kept. A shorter bit string leaves the remaining bits clear.
        System.arraycopy(value, 0, bits, 0, Math.min(value.length, bits.length));
    }

    public byte[] asn1Encode() throws IOException {
        return new DerOutputStream().putBitString(bits).toByteArray();
    }
}
