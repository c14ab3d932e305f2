/*
 * Builds an authenticator from its fields or decodes one from DER, and encodes it back. Decoding
 * walks the fields of the APPLICATION 2 sequence, dispatching on each field's tag number, and
 * checks the version. It builds the client name only after the loop, so that the name can take the
 * realm. Encoding writes the fields in tag order and leaves out each optional one that is null;
 * the realm, name and time must be set.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The authenticator of an AP-REQ:
 *
 * <pre>
 * Authenticator ::= [APPLICATION 2] SEQUENCE {
 *     authenticator-vno   [0] INTEGER (5),
 *     crealm              [1] Realm,
 *     cname               [2] PrincipalName,
 *     cksum               [3] Checksum OPTIONAL,
 *     cusec               [4] Microseconds,
 *     ctime               [5] KerberosTime,
 *     subkey              [6] EncryptionKey OPTIONAL,
 *     seq-number          [7] UInt32 OPTIONAL,
 *     authorization-data  [8] AuthorizationData OPTIONAL
 * }
 * </pre>
 */
public class Authenticator {

    public Realm crealm;
    public PrincipalName cname;
    public Checksum cksum;
    public int cusec;
    public KerberosTime ctime;
    public EncryptionKey subKey;
    /**
     * Boxed so that null marks an absent seq-number; encoding omits it then.
     */
    public Integer seqNumber;
    /** The DER of the AuthorizationData, or null. */
    public byte[] authorizationData;

    public Authenticator(Realm crealm, PrincipalName cname, Checksum cksum, int cusec, KerberosTime ctime,
            EncryptionKey subKey, Integer seqNumber, byte[] authorizationData) {
        this.crealm = crealm;
        this.cname = cname;
        this.cksum = cksum;
        this.cusec = cusec;
        this.ctime = ctime;
        this.subKey = subKey;
        this.seqNumber = seqNumber;
        this.authorizationData = authorizationData;
    }

    /**
     * Fields may come in any order. A tag number outside 0 to 8 throws, and a repeated tag
     * overwrites the earlier value.
     */
    public Authenticator(byte[] der) throws IOException, RealmException {
        // The name's DER is kept and decoded after the loop, because PrincipalName is built with
        // the realm, which may not have been read yet.
        DerInputStream cnameDer = null;
        for (DerValue field : new DerInputStream(der).getApplication(2)) {
            DerInputStream data = field.getData();
            // The low five bits give the tag number, so a context tag [3] selects case 3.
            switch (field.getTag() & 0x1f) {
            case 0:
                if (data.getInteger() != 5) {
                    throw new IOException("Authenticator: not version 5");
                }
                break;
            case 1:
                crealm = new Realm(data.getGeneralString());
                break;
            case 2:
                cnameDer = data;
                break;
            case 3:
                cksum = new Checksum(data);
                break;
            case 4:
                cusec = data.getInteger();
                break;
            case 5:
                ctime = new KerberosTime(data.getGeneralizedTime());
                break;
            case 6:
                subKey = new EncryptionKey(data);
                break;
            case 7:
                seqNumber = data.getInteger();
                break;
            case 8:
                // Keeps the whole DER value, tag and length included, in the form asn1Encode
                // writes back under tag [8].
                authorizationData = data.getDerValue().toByteArray();
                break;
            default:
                throw new IOException("Authenticator: unknown field " + (field.getTag() & 0x1f));
            }
        }
        // Realm, name and time are required. cusec is not checked, so an absent one leaves 0, and
        // checksum, subkey, sequence number and authorization data stay null when absent.
        if (crealm == null || cnameDer == null || ctime == null) {
            throw new IOException("Authenticator: a field is missing");
        }
        cname = new PrincipalName(cnameDer, crealm);
    }

    public byte[] asn1Encode() throws IOException {
        DerOutputStream fields = new DerOutputStream();
        fields.putTagged(0, new DerOutputStream().putInteger(5));
        fields.putTagged(1, crealm.asn1Encode());
        fields.putTagged(2, cname.asn1Encode());
        if (cksum != null) {
            fields.putTagged(3, cksum.asn1Encode());
        }
        fields.putTagged(4, new DerOutputStream().putInteger(cusec));
        fields.putTagged(5, ctime.asn1Encode());
        if (subKey != null) {
            fields.putTagged(6, subKey.asn1Encode());
        }
        if (seqNumber != null) {
            fields.putTagged(7, new DerOutputStream().putInteger(seqNumber));
        }
        if (authorizationData != null) {
            fields.putTagged(8, authorizationData);
        }
        return DerOutputStream.application(2, fields.toSequence());
    }
}
