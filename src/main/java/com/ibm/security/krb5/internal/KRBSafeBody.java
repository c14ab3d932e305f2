/*
 * Holds the body of a KRB-SAFE message: user data, an optional timestamp, microseconds and
 * sequence number, and sender and receiver addresses. It is built from values or from a DER
 * stream, and encodes back to a sequence with each null field left out.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The body of a KRB-SAFE message:
 *
 * <pre>
 * KRB-SAFE-BODY ::= SEQUENCE {
 *     user-data   [0] OCTET STRING,
 *     timestamp   [1] KerberosTime OPTIONAL,
 *     usec        [2] Microseconds OPTIONAL,
 *     seq-number  [3] UInt32 OPTIONAL,
 *     s-address   [4] HostAddress,
 *     r-address   [5] HostAddress OPTIONAL
 * }
 * </pre>
 */
public class KRBSafeBody {

    public byte[] userData;
    public KerberosTime timestamp;
    /**
     * usec and seqNumber are boxed so that null marks them absent.
     */
    public Integer usec;
    public Integer seqNumber;
    public HostAddress sAddress;
    public HostAddress rAddress;

    public KRBSafeBody(byte[] userData, KerberosTime timestamp, Integer usec, Integer seqNumber,
            HostAddress sAddress, HostAddress rAddress) {
        // Copies the user data, so later changes to the caller's array don't alter the message;
        // userData must not be null.
        this.userData = userData.clone();
        this.timestamp = timestamp;
        this.usec = usec;
        this.seqNumber = seqNumber;
        this.sAddress = sAddress;
        this.rAddress = rAddress;
    }

    /**
     * Reads from a stream positioned at the body, as KRBSafe passes it. Fields may come in any
     * order, and an unknown tag throws.
     */
    KRBSafeBody(DerInputStream in) throws IOException {
        for (DerValue field : in.getSequence(6)) {
            DerInputStream data = field.getData();
            switch (field.getTag() & 0x1f) {
            case 0:
                userData = data.getOctetString();
                break;
            case 1:
                timestamp = new KerberosTime(data.getGeneralizedTime());
                break;
            case 2:
                usec = data.getInteger();
                break;
            case 3:
                seqNumber = data.getInteger();
                break;
            case 4:
                // Each address is parsed from its tagged field's content by HostAddress's stream
                // constructor.
                sAddress = new HostAddress(data);
                break;
            case 5:
                rAddress = new HostAddress(data);
                break;
            default:
                throw new IOException("KRB-SAFE-BODY: unknown field " + (field.getTag() & 0x1f));
            }
        }
        // Only user data is required here; an absent s-address leaves sAddress null.
        if (userData == null) {
            throw new IOException("KRB-SAFE-BODY: no user data");
        }
    }

    /**
     * Writes fields in tag order; a null sAddress is left out just like the optional fields.
     */
    public byte[] asn1Encode() throws IOException {
        DerOutputStream fields = new DerOutputStream();
        fields.putTagged(0, new DerOutputStream().putOctetString(userData));
        if (timestamp != null) {
            fields.putTagged(1, timestamp.asn1Encode());
        }
        if (usec != null) {
            fields.putTagged(2, new DerOutputStream().putInteger(usec));
        }
        if (seqNumber != null) {
            fields.putTagged(3, new DerOutputStream().putInteger(seqNumber));
        }
        if (sAddress != null) {
            fields.putTagged(4, sAddress.asn1Encode());
        }
        if (rAddress != null) {
            fields.putTagged(5, rAddress.asn1Encode());
        }
        return fields.toSequence();
    }
}
