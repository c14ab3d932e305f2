package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerOutputStream;

import java.io.IOException;

/**
 * The encrypted-timestamp pre-authentication, the current time:
 *
 * <pre>
 * PA-ENC-TS-ENC ::= SEQUENCE {
 *     patimestamp  [0] KerberosTime,
 *     pausec       [1] Microseconds OPTIONAL
 * }
 * </pre>
 */
public class PAEncTSEnc {

    /**
     * The time is taken when the object is built, not when it is encoded, so encoding twice gives
     * the same timestamp.
     */
    private final KerberosTime timestamp = new KerberosTime(true);

    public byte[] asn1Encode() throws IOException {
        DerOutputStream fields = new DerOutputStream();
        fields.putTagged(0, timestamp.asn1Encode());
        // pausec is always written, though the syntax makes it optional.
        fields.putTagged(1, new DerOutputStream().putInteger(timestamp.getMicroSeconds()));
        return fields.toSequence();
    }
}
