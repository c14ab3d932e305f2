/*
 * Holds the body of a KDC request, set once in the constructor, and encodes it as a DER sequence.
 * Required fields are always written, and each optional one is written only when it is not null.
 * The nonce is the one field readable from outside.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;

/**
 * The body of a KDC request:
 *
 * <pre>
 * KDC-REQ-BODY ::= SEQUENCE {
 *     kdc-options             [0] KDCOptions,
 *     cname                   [1] PrincipalName OPTIONAL,
 *     realm                   [2] Realm,
 *     sname                   [3] PrincipalName OPTIONAL,
 *     from                    [4] KerberosTime OPTIONAL,
 *     till                    [5] KerberosTime,
 *     rtime                   [6] KerberosTime OPTIONAL,
 *     nonce                   [7] UInt32,
 *     etype                   [8] SEQUENCE OF Int32,
 *     addresses               [9] HostAddresses OPTIONAL,
 *     enc-authorization-data  [10] EncryptedData OPTIONAL,
 *     additional-tickets      [11] SEQUENCE OF Ticket OPTIONAL
 * }
 * </pre>
 */
public class KDCReqBody {

    private final KDCOptions options;
    private final PrincipalName cname;
    private final Realm realm;
    private final PrincipalName sname;
    private final KerberosTime from;
    private final KerberosTime till;
    private final KerberosTime rtime;
    public final int nonce;
    private final int[] eTypes;
    private final HostAddresses addresses;
    private final EncryptedData encAuthorizationData;
    private final Ticket[] additionalTickets;

    /**
     * options, realm and till must not be null, since asn1Encode writes them unconditionally.
     */
    public KDCReqBody(KDCOptions options, PrincipalName cname, Realm realm, PrincipalName sname,
            KerberosTime from, KerberosTime till, KerberosTime rtime, int nonce, int[] eTypes,
            HostAddresses addresses, EncryptedData encAuthorizationData, Ticket[] additionalTickets) {
        this.options = options;
        this.cname = cname;
        this.realm = realm;
        this.sname = sname;
        this.from = from;
        this.till = till;
        this.rtime = rtime;
        this.nonce = nonce;
        // Copies the etype list, so later changes to the caller's array do not reach the encoding;
        // a null array throws here.
        this.eTypes = eTypes.clone();
        this.addresses = addresses;
        this.encAuthorizationData = encAuthorizationData;
        this.additionalTickets = additionalTickets;
    }

    /**
     * Fields are written in ascending tag order, the order the SEQUENCE declares. A null optional
     * field leaves a gap in the tags: a body with only the required fields carries tags 0, 2, 5, 7
     * and 8.
     */
    public byte[] asn1Encode() throws IOException {
        DerOutputStream fields = new DerOutputStream();
        fields.putTagged(0, options.asn1Encode());
        if (cname != null) {
            fields.putTagged(1, cname.asn1Encode());
        }
        fields.putTagged(2, realm.asn1Encode());
        if (sname != null) {
            fields.putTagged(3, sname.asn1Encode());
        }
        if (from != null) {
            fields.putTagged(4, from.asn1Encode());
        }
        fields.putTagged(5, till.asn1Encode());
        if (rtime != null) {
            fields.putTagged(6, rtime.asn1Encode());
        }
        fields.putTagged(7, new DerOutputStream().putInteger(nonce));
        // Etypes keep the caller's order; an empty array yields an empty SEQUENCE under tag [8].
        DerOutputStream types = new DerOutputStream();
        for (int type : eTypes) {
            types.putInteger(type);
        }
        fields.putTagged(8, types.toSequence());
        if (addresses != null) {
            fields.putTagged(9, addresses.asn1Encode());
        }
        if (encAuthorizationData != null) {
            fields.putTagged(10, encAuthorizationData.asn1Encode());
        }
        // Each ticket's DER is appended in turn and the run is wrapped in one SEQUENCE. An empty
        // array still writes tag [11] with an empty sequence, whereas null writes nothing.
        if (additionalTickets != null) {
            DerOutputStream tickets = new DerOutputStream();
            for (Ticket ticket : additionalTickets) {
                tickets.write(ticket.asn1Encode());
            }
            fields.putTagged(11, tickets.toSequence());
        }
        return fields.toSequence();
    }
}
