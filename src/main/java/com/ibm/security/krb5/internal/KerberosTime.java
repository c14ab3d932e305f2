package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.util.Date;

/**
 * A Kerberos time (KerberosTime ::= GeneralizedTime), kept in milliseconds.
 */
public class KerberosTime {

    private final long millis;

    public KerberosTime(long millis) {
        this.millis = millis;
    }

    /** The current time when now is true, else the epoch. */
    public KerberosTime(boolean now) {
        this(now ? System.currentTimeMillis() : 0L);
    }

    public long getTime() {
        return millis;
    }

    public Date toDate() {
        return new Date(millis);
    }

    /** The microseconds within the second. */
    public int getMicroSeconds() {
        // Only milliseconds are kept, so the last three digits are always 0. For example, millis
        // 1234567 gives 567 ms, which is 567000.
        return (int) (millis % 1000) * 1000;
    }

    /** Encoded in whole seconds, as Kerberos times are. */
    public byte[] asn1Encode() throws IOException {
        return new DerOutputStream().putGeneralizedTime(millis).toByteArray();
    }
}
