/*
 * Parses a KDC's reply to an initial ticket request and, once opened, turns it into credentials.
 * The constructor either throws the KDC's KRB-ERROR as a KrbException or reads the outer AS-REP
 * fields. One of the two outer decrypt methods then gets the client's key from a password or a
 * keytab. Both end in the private decrypt, which opens the encrypted part, checks its nonce
 * against the request and fills creds and ccreds. Until a decrypt succeeds, getCreds and getCCreds
 * return null.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.mech.krb5.Krb5Util;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;
import com.ibm.security.krb5.internal.ccache.CCacheCredentials;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.kerberos.KeyTab;

/**
 * A KDC's reply to an initial ticket request: an AS-REP, whose encrypted part
 * the client's key opens, or a KRB-ERROR, which becomes a KrbException.
 *
 * <pre>
 * AS-REP ::= [APPLICATION 11] SEQUENCE {
 *     pvno [0], msg-type [1], padata [2] SEQUENCE OF PA-DATA OPTIONAL,
 *     crealm [3] Realm, cname [4] PrincipalName, ticket [5] Ticket,
 *     enc-part [6] EncryptedData  -- EncASRepPart
 * }
 * </pre>
 */
class KrbAsRep {

    // key usage of the AS-REP encrypted part, RFC 4120 section 7.5.1
    private static final int AS_REP_ENCPART = 3;

    private PAData[] padata;
    private PrincipalName cname;
    private Ticket ticket;
    private EncryptedData encPart;
    private Credentials creds;
    private CCacheCredentials ccreds;

    KrbAsRep(byte[] reply) throws KrbException, IOException {
        // A constructed APPLICATION 30 tag in the first byte marks a KRB-ERROR rather than an
        // AS-REP. The length check keeps an empty reply from indexing past its end and passes it
        // on to the AS-REP parse.
        if (reply.length > 0 && reply[0] == DerValue.createTag((byte) 0x40, true, (byte) 30)) {
            KRBError error = new KRBError(reply);
            throw new KrbException(error.errorCode, error);
        }
        Realm crealm = null;
        DerInputStream cnameDer = null;
        // Fields are matched by the low five bits of their context tag, so their order is not
        // checked. pvno and msg-type are read, but their values are not compared.
        for (DerValue field : new DerInputStream(reply).getApplication(11)) {
            DerInputStream data = field.getData();
            switch (field.getTag() & 0x1f) {
            case 0:
            case 1:
                data.getInteger();
                break;
            case 2:
                List<PAData> list = new ArrayList<>();
                for (DerValue item : data.getSequence(2)) {
                    list.add(new PAData(new DerInputStream(item.toByteArray())));
                }
                padata = list.toArray(new PAData[0]);
                break;
            case 3:
                crealm = new Realm(data.getGeneralString());
                break;
            case 4:
                // The name stays undecoded until the loop ends, because PrincipalName needs the
                // realm and field 3 may come before or after it.
                cnameDer = data;
                break;
            case 5:
                ticket = new Ticket(data);
                break;
            case 6:
                encPart = new EncryptedData(data);
                break;
            default:
                throw new IOException("AS-REP: unknown field " + (field.getTag() & 0x1f));
            }
        }
        // Of the fields kept, only padata may be absent.
        if (crealm == null || cnameDer == null || ticket == null || encPart == null) {
            throw new IOException("AS-REP: a field is missing");
        }
        cname = new PrincipalName(cnameDer, crealm);
    }

    /** Opens the reply with the key the password gives, salted as the KDC says. */
    void decrypt(char[] password, KrbAsReq request, PrincipalName client) throws KrbException, IOException {
        // The salt and string-to-key parameters come from the KDC's padata for the reply's
        // encryption type. Without a salt from the KDC, the default is used: EXAMPLE.COM with
        // user/admin gives EXAMPLE.COMuseradmin.
        PAData.SaltAndParams sap = PAData.getSaltAndParams(encPart.getEType(), padata);
        EncryptionKey key = EncryptionKey.acquireSecretKey(password,
                sap.salt != null ? sap.salt : client.getSalt(), encPart.getEType(), sap.params);
        decrypt(key, request);
        // The key derived here belongs to this method, so it is destroyed after the reply is
        // opened.
        key.destroy();
    }

    /** Opens the reply with the client's key of the keytab. */
    void decrypt(KeyTab keyTab, KrbAsReq request, PrincipalName client) throws KrbException, IOException {
        EncryptionKey[] keys = Krb5Util.keysFromJavaxKeyTab(keyTab, client);
        // Only a key whose encryption type matches the one the KDC used can open the reply; a
        // keytab holding only other types ends in the exception below.
        EncryptionKey key = EncryptionKey.findKey(encPart.getEType(), keys);
        if (key == null) {
            throw new KrbCryptoException("No key of encryption type " + encPart.getEType() + " for " + client);
        }
        decrypt(key, request);
        // Every key read from the keytab is destroyed, not only the one used.
        for (EncryptionKey k : keys) {
            k.destroy();
        }
    }

    /**
     * EncASRepPart ::= [APPLICATION 25 or 26] SEQUENCE { key [0], last-req [1],
     * nonce [2], key-expiration [3] OPT, flags [4], authtime [5], starttime [6] OPT,
     * endtime [7], renew-till [8] OPT, srealm [9], sname [10], caddr [11] OPT, ... }
     */
    private void decrypt(EncryptionKey key, KrbAsReq request) throws KrbException, IOException {
        // Key usage 3 ties the decryption to the AS-REP encrypted part. The decrypted bytes hold
        // one outer value whose data is read as a sequence below.
        DerValue part = new DerInputStream(encPart.decrypt(key, AS_REP_ENCPART)).getDerValue();
        EncryptionKey sessionKey = null;
        Integer nonce = null;
        TicketFlags flags = null;
        // The array is indexed by tag minus 5: authtime, starttime, endtime, renew-till. For
        // example, endtime (tag 7) lands at index 2.
        KerberosTime[] times = new KerberosTime[4];
        Realm srealm = null;
        DerInputStream snameDer = null;
        HostAddresses caddr = null;
        for (DerValue field : part.getData().getSequence(12)) {
            DerInputStream data = field.getData();
            int tag = field.getTag() & 0x1f;
            switch (tag) {
            case 0:
                sessionKey = new EncryptionKey(data);
                break;
            case 2:
                nonce = data.getInteger();
                break;
            case 4:
                byte[] bits = data.getBitString();
                // Flags are unpacked most significant bit first: bit i is byte i/8 under mask 0x80
                // >>> i%8. So bit 1 is byte 0 & 0x40, and a 4-byte string gives 32 flags.
                boolean[] flagArray = new boolean[bits.length * 8];
                for (int i = 0; i < flagArray.length; i++) {
                    flagArray[i] = (bits[i / 8] & (0x80 >>> (i % 8))) != 0;
                }
                flags = new TicketFlags(flagArray);
                break;
            case 5:
            case 6:
            case 7:
            case 8:
                times[tag - 5] = new KerberosTime(data.getGeneralizedTime());
                break;
            case 9:
                srealm = new Realm(data.getGeneralString());
                break;
            case 10:
                snameDer = data;
                break;
            case 11:
                List<HostAddress> addresses = new ArrayList<>();
                for (DerValue item : data.getSequence(2)) {
                    addresses.add(new HostAddress(new DerInputStream(item.toByteArray())));
                }
                caddr = new HostAddresses(addresses.toArray(new HostAddress[0]));
                break;
            default:
                // last-req, key-expiration, encrypted-pa-data: not kept
                break;
            }
        }
        // authtime and endtime are required; starttime, renew-till and caddr may stay null.
        if (sessionKey == null || flags == null || times[0] == null || times[2] == null || srealm == null
                || snameDer == null) {
            throw new IOException("EncASRepPart: a field is missing");
        }
        // 41: KRB_AP_ERR_MODIFIED, a reply that doesn't answer this request
        if (nonce == null || nonce != request.getRequest().reqBody.nonce) {
            throw new KrbApErrException(41);
        }
        PrincipalName sname = new PrincipalName(snameDer, srealm);
        // Both credential forms share the same ticket, names and session key; ccreds also carries
        // the four times, the flags and the client addresses.
        creds = new Credentials(ticket, cname, sname, sessionKey);
        ccreds = new CCacheCredentials(cname, sname, sessionKey, times[0], times[1], times[2], times[3],
                false, flags, caddr, null, ticket, null);
    }

    /**
     * Null when the reply had no padata field.
     */
    PAData[] getPreauthData() {
        return padata;
    }

    Credentials getCreds() {
        return creds;
    }

    CCacheCredentials getCCreds() {
        return ccreds;
    }
}
