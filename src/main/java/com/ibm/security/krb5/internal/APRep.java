/*
 * Decodes and encodes the AP-REP message, whose only kept content is the encrypted part. Decoding
 * reads the APPLICATION 15 fields by tag, insists that pvno is 5 and msg-type is 15, and requires
 * enc-part. Encoding writes those two constants ahead of encPart.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * An application reply:
 *
 * <pre>
 * AP-REP ::= [APPLICATION 15] SEQUENCE {
 *     pvno      [0] INTEGER (5),
 *     msg-type  [1] INTEGER (15),
 *     enc-part  [2] EncryptedData -- EncAPRepPart
 * }
 * </pre>
 */
public class APRep {

    public EncryptedData encPart;

    public APRep(byte[] der) throws IOException {
        for (DerValue field : new DerInputStream(der).getApplication(15)) {
            DerInputStream data = field.getData();
            switch (field.getTag() & 0x1f) {
            case 0:
                // pvno and msg-type are checked only if present, so a reply lacking them still
                // decodes as long as enc-part exists.
                if (data.getInteger() != 5) {
                    throw new IOException("AP-REP: not protocol version 5");
                }
                break;
            case 1:
                if (data.getInteger() != 15) {
                    throw new IOException("AP-REP: not an AP-REP message");
                }
                break;
            case 2:
                encPart = new EncryptedData(data);
                break;
            default:
                throw new IOException("AP-REP: unknown field " + (field.getTag() & 0x1f));
            }
        }
        if (encPart == null) {
            throw new IOException("AP-REP: no enc-part");
        }
    }

    public byte[] asn1Encode() throws IOException {
        DerOutputStream fields = new DerOutputStream();
        fields.putTagged(0, new DerOutputStream().putInteger(5));
        fields.putTagged(1, new DerOutputStream().putInteger(15));
        fields.putTagged(2, encPart.asn1Encode());
        // The fields go into a SEQUENCE, which is then wrapped in the APPLICATION 15 tag.
        return DerOutputStream.application(15, fields.toSequence());
    }
}
