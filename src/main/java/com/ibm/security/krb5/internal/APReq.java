/*
 * Holds an AP-REQ's options, ticket and encrypted authenticator, built from parts or decoded from
 * DER, and encodes them back. Decoding matches APPLICATION 14 fields by tag, refuses a pvno other
 * than 5 or a msg-type other than 14, and requires all three kept fields. Encoding writes the
 * fixed version and type first.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * An application request:
 *
 * <pre>
 * AP-REQ ::= [APPLICATION 14] SEQUENCE {
 *     pvno           [0] INTEGER (5),
 *     msg-type       [1] INTEGER (14),
 *     ap-options     [2] APOptions,
 *     ticket         [3] Ticket,
 *     authenticator  [4] EncryptedData -- Authenticator
 * }
 * </pre>
 */
public class APReq {

    public APOptions apOptions;
    public Ticket ticket;
    public EncryptedData authenticator;

    /**
     * The parts are stored as given, and asn1Encode calls each of them, so all three must be set
     * before encoding.
     */
    public APReq(APOptions apOptions, Ticket ticket, EncryptedData authenticator) {
        this.apOptions = apOptions;
        this.ticket = ticket;
        this.authenticator = authenticator;
    }

    public APReq(byte[] der) throws IOException, RealmException {
        for (DerValue field : new DerInputStream(der).getApplication(14)) {
            DerInputStream data = field.getData();
            // Only the low five tag bits select the field, so fields are accepted in any order and
            // a repeated field replaces the earlier value.
            switch (field.getTag() & 0x1f) {
            case 0:
                if (data.getInteger() != 5) {
                    throw new IOException("AP-REQ: not protocol version 5");
                }
                break;
            case 1:
                if (data.getInteger() != 14) {
                    throw new IOException("AP-REQ: not an AP-REQ message");
                }
                break;
            case 2:
                apOptions = new APOptions(data);
                break;
            case 3:
                ticket = new Ticket(data);
                break;
            case 4:
                authenticator = new EncryptedData(data);
                break;
            default:
                throw new IOException("AP-REQ: unknown field " + (field.getTag() & 0x1f));
            }
        }
        if (apOptions == null || ticket == null || authenticator == null) {
            throw new IOException("AP-REQ: a field is missing");
        }
    }

    public byte[] asn1Encode() throws IOException {
        DerOutputStream fields = new DerOutputStream();
        fields.putTagged(0, new DerOutputStream().putInteger(5));
        fields.putTagged(1, new DerOutputStream().putInteger(14));
        fields.putTagged(2, apOptions.asn1Encode());
        fields.putTagged(3, ticket.asn1Encode());
        fields.putTagged(4, authenticator.asn1Encode());
        return DerOutputStream.application(14, fields.toSequence());
    }
}
