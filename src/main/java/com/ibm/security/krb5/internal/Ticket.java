/*
 * Decodes a DER ticket into its realm, server name and encrypted part, and encodes it back in the
 * same layout. The constructor reads the application-tagged fields in whatever order they come and
 * checks that the version is 5. It builds the server name only after the loop, because the name
 * needs the realm.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * A ticket:
 *
 * <pre>
 * Ticket ::= [APPLICATION 1] SEQUENCE {
 *     tkt-vno   [0] INTEGER (5),
 *     realm     [1] Realm,
 *     sname     [2] PrincipalName,
 *     enc-part  [3] EncryptedData
 * }
 * </pre>
 */
public class Ticket {

    private Realm realm;
    private PrincipalName sname;
    private EncryptedData encPart;

    public Ticket(byte[] der) throws IOException, RealmException {
        this(new DerInputStream(der));
    }

    public Ticket(DerInputStream in) throws IOException, RealmException {
        // The name's bytes are held until the loop ends, because its field may come before the
        // realm it is built with.
        DerInputStream snameDer = null;
        for (DerValue field : in.getApplication(1)) {
            switch (field.getTag() & 0x1f) {
            case 0:
                // A version other than 5 is refused; the value isn't kept, since encoding always
                // writes 5.
                if (field.getData().getInteger() != 5) {
                    throw new IOException("Ticket: not a version 5 ticket");
                }
                break;
            case 1:
                realm = new Realm(field.getData().getGeneralString());
                break;
            case 2:
                snameDer = field.getData();
                break;
            case 3:
                encPart = new EncryptedData(field.getData());
                break;
            default:
                // Unknown context tags are refused rather than skipped.
                throw new IOException("Ticket: unknown field " + (field.getTag() & 0x1f));
            }
        }
        // Realm, sname and enc-part must all be present before the name is built.
        if (realm == null || snameDer == null || encPart == null) {
            throw new IOException("Ticket: a field is missing");
        }
        sname = new PrincipalName(snameDer, realm);
    }

    public byte[] asn1Encode() throws IOException {
        DerOutputStream fields = new DerOutputStream();
        fields.putTagged(0, new DerOutputStream().putInteger(5));
        fields.putTagged(1, realm.asn1Encode());
        fields.putTagged(2, sname.asn1Encode());
        fields.putTagged(3, encPart.asn1Encode());
        // The fields are wrapped as a SEQUENCE, then inside application tag 1.
        return DerOutputStream.application(1, fields.toSequence());
    }
}
