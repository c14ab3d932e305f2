/*
 * Builds a Kerberos AS request from the caller's client, server, times, encryption types and
 * addresses, then stores it so that getRequest can return it and encodeRequest can ASN.1-encode
 * it. The constructor rejects options that are not allowed here, drops the start and renew times
 * when their flags are off, and adds encrypted-timestamp pre-authentication when a key is given.
 * It also fills in default addresses, server name and end time. The static block fills the strings
 * table before any constructor runs.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.ASReq;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.PAEncTSEnc;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.crypto.Nonce;

import java.io.IOException;

/*
 * KDC Request
 */
public class KrbAsReq {

    /**
     * Set once by the constructor, then read by encodeRequest and getRequest.
     */
    private ASReq request;

    /**
     * Holds the text for debug messages, the realm error and the default server name prefix.
     */
    private static final String[] strings;

    static {
        String[] decoded = new String[12];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        decoded[3] = decode("");
        decoded[4] = decode("");
        decoded[5] = decode("");
        decoded[6] = decode("");
        decoded[7] = decode("");
        decoded[8] = decode("");
        decoded[9] = decode("");
        decoded[10] = decode("");
        decoded[11] = decode("");
        strings = decoded;
    }

    /**
     * Request a Ticket from the authentication server.
     */
    public KrbAsReq(
        EncryptionKey key, 
        KDCOptions options,
        PrincipalName cname, 
        PrincipalName sname, 
        KerberosTime from,
        KerberosTime till, 
        KerberosTime rtime, 
        int eTypes[],
        HostAddresses addresses) 
    throws KrbException, IOException 
    {

        Krb5Debug debug = new Krb5Debug(strings[6]+Thread.currentThread().getName()+strings[11]);
        PAData[] pas = null;

        // A null options value is treated as having no flags set.
        if (options == null)
            options = new KDCOptions();

        // If any of these flags is set, the constructor logs which ones are set and then throws
        // code 101.
        if (options.get(KDCOptions.FORWARDED) ||
                options.get(KDCOptions.PROXY) ||
                options.get(KDCOptions.ENC_TKT_IN_SKEY) ||
                options.get(KDCOptions.RENEW) ||
                options.get(KDCOptions.VALIDATE)) {
            debug.out(Krb5Debug.AS,
                strings[9]+((options.get(KDCOptions.FORWARDED))?
                    strings[5]:"")+
                ((options.get(KDCOptions.PROXY))?strings[4]:"")+
                ((options.get(KDCOptions.ENC_TKT_IN_SKEY))?strings[3]:"")+
                ((options.get(KDCOptions.RENEW))?strings[10]:"")+
                ((options.get(KDCOptions.VALIDATE))?strings[2]:"")
            );
            throw new KrbException(101);

        }

        // A start time is kept only for postdated requests and is otherwise dropped without error.
        if (!options.get(KDCOptions.POSTDATED)) {
            if (from != null)
                from = null;
        }

        // A renew time is kept only when the renewable flag is set.
        if (!options.get(KDCOptions.RENEWABLE)) {
            if (rtime != null)
                rtime = null;
        }

        // With a key, one PAData of type 2 carries the current timestamp encrypted under key usage
        // 1. Without a key, pas stays null and the request has no pre-authentication.
        if (key != null) {
            debug.out(Krb5Debug.AS, strings[7]);

            PAEncTSEnc ts = new PAEncTSEnc();
            EncryptedData encts = new EncryptedData(key, ts.asn1Encode(), 1);
            pas = new PAData[1];
            pas[0] = new PAData(2, encts.asn1Encode());
        }

        // cname must not be null and must carry a realm; a missing realm fails with code 601.
        if (cname.getRealm() == null) {
            throw new RealmException(601, strings[8]);
        }

        debug.out(Krb5Debug.AS, strings[1]);

        // Local addresses are looked up only when the caller passed none and the configuration
        // enables addresses.
        if ((addresses == null) &&
                Config.getInstance().useAddresses()) {
            addresses = HostAddresses.getLocalAddresses();
        }

        // The default server name joins strings[0] with the client's realm as a service-instance
        // name.
        if (sname == null) {
            sname = new PrincipalName(strings[0]
                + cname.getRealmString(), PrincipalName.KRB_NT_SRV_INST);
        }

        // With no end time given, the time value zero is sent.
        if (till == null) {
            till = new KerberosTime(0L);
        }

        // Each request gets a fresh nonce, and the last two body fields are left null.
        KDCReqBody kdcReqBody = new KDCReqBody(
            options, cname, cname.getRealm(), sname,
            from, till, rtime, Nonce.value(), eTypes, addresses, null, null);

        request = new ASReq(pas, kdcReqBody);
        
    }

    byte[] encodeRequest() 
    throws IOException, Asn1Exception {

        return request.asn1Encode();        
    }
    
    ASReq getRequest() {
        return request;
    }

    // XORs each character with a key chosen by its position (cycle of five).
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0: mask = 83; break;
                case 1: mask = 93; break;
                case 2: mask = 103; break;
                case 3: mask = 85; break;
                default: mask = 63; break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
