/*
 * Decodes a KRB-CRED message from DER and encodes it back. The constructor checks the version and
 * message type, then reads every ticket of the tickets sequence and the encrypted part. It fails
 * if either of these is absent. asn1Encode writes both parts under fixed header values.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Credentials sent to another party, such as a delegated ticket:
 *
 * <pre>
 * KRB-CRED ::= [APPLICATION 22] SEQUENCE {
 *     pvno      [0] INTEGER (5),
 *     msg-type  [1] INTEGER (22),
 *     tickets   [2] SEQUENCE OF Ticket,
 *     enc-part  [3] EncryptedData -- EncKrbCredPart
 * }
 * </pre>
 */
public class KRBCred {

    public Ticket[] tickets;
    public EncryptedData encPart;

    public KRBCred(byte[] der) throws IOException, RealmException {
        // Fields may come in any order; an unknown tag number throws.
        for (DerValue field : new DerInputStream(der).getApplication(22)) {
            DerInputStream data = field.getData();
            switch (field.getTag() & 0x1f) {
            case 0:
                if (data.getInteger() != 5) {
                    throw new IOException("KRB-CRED: not protocol version 5");
                }
                break;
            case 1:
                if (data.getInteger() != 22) {
                    throw new IOException("KRB-CRED: not a KRB-CRED message");
                }
                break;
            case 2:
                // Tickets are read one after another until the sequence's content is used up; the
                // loop relies on each Ticket reading its own bytes from the shared stream.
                DerInputStream items = data.getDerValue(DerValue.tag_Sequence).getData();
                List<Ticket> list = new ArrayList<>();
                while (items.available() > 0) {
                    list.add(new Ticket(items));
                }
                tickets = list.toArray(new Ticket[0]);
                break;
            case 3:
                encPart = new EncryptedData(data);
                break;
            default:
                throw new IOException("KRB-CRED: unknown field " + (field.getTag() & 0x1f));
            }
        }
        // An empty tickets sequence gives an empty array and passes this check; only absent fields
        // fail.
        if (tickets == null || encPart == null) {
            throw new IOException("KRB-CRED: a field is missing");
        }
    }

    // declares Asn1Exception as the first commit's callers of asn1Encode expect
    public byte[] asn1Encode() throws Asn1Exception, IOException {
        // Needs tickets and encPart set, as they are after decoding; the ticket list is wrapped
        // again in a SEQUENCE for tag [2].
        DerOutputStream items = new DerOutputStream();
        for (Ticket ticket : tickets) {
            items.write(ticket.asn1Encode());
        }
        DerOutputStream fields = new DerOutputStream();
        fields.putTagged(0, new DerOutputStream().putInteger(5));
        fields.putTagged(1, new DerOutputStream().putInteger(22));
        fields.putTagged(2, items.toSequence());
        fields.putTagged(3, encPart.asn1Encode());
        return DerOutputStream.application(22, fields.toSequence());
    }
}
