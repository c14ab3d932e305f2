/*
 * Decodes a KRB-ERROR reply from DER and encodes it back. The constructor reads the fields in any
 * order and builds the client and server names after the loop, with their realms. For a
 * pre-authentication error that carries e-data, it also parses that data as PA-DATA for getPA and
 * getEType. Encoding writes fields in tag order and omits optional ones left null. Equality
 * compares error code, text, data and names only.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

/**
 * An error reply:
 *
 * <pre>
 * KRB-ERROR ::= [APPLICATION 30] SEQUENCE {
 *     pvno        [0] INTEGER (5),
 *     msg-type    [1] INTEGER (30),
 *     ctime       [2] KerberosTime OPTIONAL,
 *     cusec       [3] Microseconds OPTIONAL,
 *     stime       [4] KerberosTime,
 *     susec       [5] Microseconds,
 *     error-code  [6] Int32,
 *     crealm      [7] Realm OPTIONAL,
 *     cname       [8] PrincipalName OPTIONAL,
 *     realm       [9] Realm,
 *     sname       [10] PrincipalName,
 *     e-text      [11] KerberosString OPTIONAL,
 *     e-data      [12] OCTET STRING OPTIONAL
 * }
 * </pre>
 */
public class KRBError {

    /**
     * Left public; eData holds the raw octets of e-data.
     */
    public int errorCode;
    public String eText;
    public byte[] eData;

    private KerberosTime cTime;
    /**
     * Boxed so that null marks an absent cusec; susec, being required, is a plain int.
     */
    private Integer cuSec;
    private KerberosTime sTime;
    private int suSec;
    private Realm crealm;
    private PrincipalName cname;
    private Realm realm;
    private PrincipalName sname;
    private PAData[] pa;

    public KRBError(byte[] der) throws IOException, RealmException {
        DerInputStream cnameDer = null;
        DerInputStream snameDer = null;
        for (DerValue field : new DerInputStream(der).getApplication(30)) {
            DerInputStream data = field.getData();
            switch (field.getTag() & 0x1f) {
            case 0:
            // The version and message type are read but not compared, so any values are accepted.
            case 1:
                data.getInteger();
                break;
            case 2:
                cTime = new KerberosTime(data.getGeneralizedTime());
                break;
            case 3:
                cuSec = data.getInteger();
                break;
            case 4:
                sTime = new KerberosTime(data.getGeneralizedTime());
                break;
            case 5:
                suSec = data.getInteger();
                break;
            case 6:
                errorCode = data.getInteger();
                break;
            case 7:
                crealm = new Realm(data.getGeneralString());
                break;
            case 8:
                // Both names are kept as DER and decoded after the loop, once their realms are
                // known.
                cnameDer = data;
                break;
            case 9:
                realm = new Realm(data.getGeneralString());
                break;
            case 10:
                snameDer = data;
                break;
            case 11:
                eText = data.getGeneralString();
                break;
            case 12:
                eData = data.getOctetString();
                break;
            default:
                throw new IOException("KRB-ERROR: unknown field " + (field.getTag() & 0x1f));
            }
        }
        // Only stime, realm and sname are required; an absent error-code or susec leaves 0.
        if (sTime == null || realm == null || snameDer == null) {
            throw new IOException("KRB-ERROR: a field is missing");
        }
        // The client name, when present, is built with crealm, which is null if crealm was absent.
        cname = cnameDer == null ? null : new PrincipalName(cnameDer, crealm);
        sname = new PrincipalName(snameDer, realm);
        // Codes 24 and 25 are KDC_ERR_PREAUTH_FAILED and KDC_ERR_PREAUTH_REQUIRED.
        if (eData != null && (errorCode == 24 || errorCode == 25)) {
            // pre-authentication errors carry the KDC's METHOD-DATA
            try {
                pa = PAData.decodeSequence(new DerInputStream(eData));
            } catch (IOException e) {
                pa = null;
            }
        }
    }

    /** The PA-DATA of a pre-authentication error, or null. */
    public PAData[] getPA() {
        return pa;
    }

    /** The encryption type the KDC offers first for pre-authentication, or 0. */
    public int getEType() {
        // Delegates to PAData with pa, which is null unless the e-data was parsed.
        return PAData.preferredEType(pa);
    }

    /**
     * Works after decoding, since stime, realm and sname were checked there. The version and type
     * written are always 5 and 30, not the decoded ones.
     */
    public byte[] asn1Encode() throws IOException {
        DerOutputStream fields = new DerOutputStream();
        fields.putTagged(0, new DerOutputStream().putInteger(5));
        fields.putTagged(1, new DerOutputStream().putInteger(30));
        if (cTime != null) {
            fields.putTagged(2, cTime.asn1Encode());
        }
        if (cuSec != null) {
            fields.putTagged(3, new DerOutputStream().putInteger(cuSec));
        }
        fields.putTagged(4, sTime.asn1Encode());
        fields.putTagged(5, new DerOutputStream().putInteger(suSec));
        fields.putTagged(6, new DerOutputStream().putInteger(errorCode));
        if (crealm != null) {
            fields.putTagged(7, crealm.asn1Encode());
        }
        if (cname != null) {
            fields.putTagged(8, cname.asn1Encode());
        }
        fields.putTagged(9, realm.asn1Encode());
        fields.putTagged(10, sname.asn1Encode());
        if (eText != null) {
            fields.putTagged(11, new DerOutputStream().putGeneralString(eText));
        }
        if (eData != null) {
            fields.putTagged(12, new DerOutputStream().putOctetString(eData));
        }
        return DerOutputStream.application(30, fields.toSequence());
    }

    /**
     * Names compare by their string forms, so two null names are equal; times, realms and pa are
     * not compared.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof KRBError)) {
            return false;
        }
        KRBError e = (KRBError) other;
        return errorCode == e.errorCode && Objects.equals(eText, e.eText) && Arrays.equals(eData, e.eData)
                && Objects.equals(String.valueOf(cname), String.valueOf(e.cname))
                && Objects.equals(String.valueOf(sname), String.valueOf(e.sname));
    }

    @Override
    public int hashCode() {
        // Uses only values that equals compares, so equal errors hash alike.
        return Objects.hash(errorCode, eText, Arrays.hashCode(eData), String.valueOf(sname));
    }
}
