/*
 * Holds a KRB-SAFE message, a body plus its checksum, built from parts or decoded from DER, and
 * encodes it back. Decoding checks the version and message type and requires both body and
 * checksum. Encoding writes fixed header values, then the two parts.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Checksum;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * A KRB-SAFE message, user data with a keyed checksum:
 *
 * <pre>
 * KRB-SAFE ::= [APPLICATION 20] SEQUENCE {
 *     pvno       [0] INTEGER (5),
 *     msg-type   [1] INTEGER (20),
 *     safe-body  [2] KRB-SAFE-BODY,
 *     cksum      [3] Checksum
 * }
 * </pre>
 */
public class KRBSafe {

    public KRBSafeBody safeBody;
    public Checksum cksum;

    public KRBSafe(KRBSafeBody safeBody, Checksum cksum) {
        this.safeBody = safeBody;
        this.cksum = cksum;
    }

    /**
     * Fields may come in any order; an unknown tag number throws and a repeated one overwrites.
     */
    public KRBSafe(byte[] der) throws IOException {
        for (DerValue field : new DerInputStream(der).getApplication(20)) {
            DerInputStream data = field.getData();
            switch (field.getTag() & 0x1f) {
            case 0:
                if (data.getInteger() != 5) {
                    throw new IOException("KRB-SAFE: not protocol version 5");
                }
                break;
            case 1:
                if (data.getInteger() != 20) {
                    throw new IOException("KRB-SAFE: not a KRB-SAFE message");
                }
                break;
            case 2:
                // The body is decoded from the tagged field's content by KRBSafeBody's stream
                // constructor.
                safeBody = new KRBSafeBody(data);
                break;
            case 3:
                cksum = new Checksum(data);
                break;
            default:
                throw new IOException("KRB-SAFE: unknown field " + (field.getTag() & 0x1f));
            }
        }
        // Rejects a message lacking either part, since the encoder needs both.
        if (safeBody == null || cksum == null) {
            throw new IOException("KRB-SAFE: a field is missing");
        }
    }

    /**
     * Both fields must be non-null; the body is encoded afresh from its current field values.
     */
    public byte[] asn1Encode() throws IOException {
        DerOutputStream fields = new DerOutputStream();
        fields.putTagged(0, new DerOutputStream().putInteger(5));
        fields.putTagged(1, new DerOutputStream().putInteger(20));
        fields.putTagged(2, safeBody.asn1Encode());
        fields.putTagged(3, cksum.asn1Encode());
        return DerOutputStream.application(20, fields.toSequence());
    }
}
