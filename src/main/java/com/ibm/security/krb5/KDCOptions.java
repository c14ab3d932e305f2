package com.ibm.security.krb5;

import com.ibm.security.util.DerOutputStream;

import java.io.IOException;

/**
 * The options of a ticket request (KDCOptions ::= KerberosFlags), RFC 4120 section 5.4.1.
 */
public class KDCOptions {

    public static final int FORWARDABLE = 1;
    public static final int FORWARDED = 2;
    public static final int PROXIABLE = 3;
    public static final int PROXY = 4;
    public static final int POSTDATED = 6;
    public static final int RENEWABLE = 8;
    public static final int ENC_TKT_IN_SKEY = 28;
    public static final int RENEW = 30;
    public static final int VALIDATE = 31;

    // bit 0 is the most significant bit of the first byte
    private final boolean[] bits = new boolean[32];

    public KDCOptions() {
    }

    public boolean get(int option) {
        // An option outside 0..31 throws ArrayIndexOutOfBoundsException; set does the same.
        return bits[option];
    }

    public void set(int option, boolean value) {
        bits[option] = value;
    }

    /** The 32 flags as a BIT STRING. */
    public byte[] asn1Encode() throws IOException {
        // Always four bytes (32 bits), even when no flag is set.
        byte[] bytes = new byte[4];
        for (int i = 0; i < bits.length; i++) {
            if (bits[i]) {
                // Bit i sets mask 0x80 >>> (i % 8) in byte i / 8. For example, RENEW (30) sets
                // 0x02 in byte 3.
                bytes[i / 8] |= 0x80 >>> (i % 8);
            }
        }
        return new DerOutputStream().putBitString(bytes).toByteArray();
    }
}
