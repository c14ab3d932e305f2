package com.ibm.security.krb5;

import com.ibm.security.jgss.mech.krb5.Krb5Util;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.ccache.CCacheCredentials;
import com.ibm.security.krb5.internal.crypto.EncryptionTypes;

import java.io.IOException;
import java.util.Arrays;

import javax.security.auth.kerberos.KeyTab;

public class KrbAsReqBuilder {

    private KDCOptions options;
    private PrincipalName clientName;
    private PrincipalName serverName;
    private KerberosTime startTime;
    private KerberosTime endTime;
    private KerberosTime renewTill;
    private HostAddresses addresses;
    private final char[] password;
    private final KeyTab keyTab;
    private PAData[] preauthData;
    int[] etypes;
    private KrbAsReq asRequest;
    private KrbAsRep asResponse;
    private static Krb5Debug debug;
    private BuilderState state;
    private static final String[] strings;
    /**
     * Constructs an instance with the given client name and
     * the key or password to be used in decrypting the response.
     * @param name The name of the client
     * @param pw The password to be used in decrypting the response. The caller is responsible
     *           for filling in the password array with zeroes when it is no longer needed.
     * @throws KrbException if a Kerberos error occurs.
     */
    public KrbAsReqBuilder(PrincipalName name, char[] pw) throws KrbException {
        setClient(name);
        password = pw.clone();
        keyTab = null;
    }

    /**
     * Constructs an instance with the given client name and
     * the specified key table to be used in decrypting the response.
     * @param name   The name of the client.
     * @param keyTab keys from this keyTab instance associated with the name will be used
     *               to decrypt the response.
     * @throws KrbException if a Kerberos error occurs.
     */
    public KrbAsReqBuilder(PrincipalName name, KeyTab keyTab) throws KrbException {
        setClient(name);
        this.keyTab = keyTab;
        password = null;
    }

    /**
     * Generates a set of keys that needs to be used to decrypt the response.
     * This is used in the case of a password based credential.
     * @return the set of encryption keys to be used in decrypting the response. The caller
     * is responsible for calling {@linkplain EncryptionKey#destroy()} on the elements of the array when
     * they are no longer needed.
     * @throws KrbException   if a Kerberos error occurs
     * @throws IllegalStateException if this request has not been submitted yet or if no password was given.
     */
    public EncryptionKey[] getKeys() throws KrbException {
        checkState(BuilderState.REQ_OK, strings[2]);
        if (password == null) {
            throw new IllegalStateException(strings[1]);
        } else {
            int[] etypes = EncryptionTypes.getDefaults(strings[0]);
            EncryptionKey[] keys = new EncryptionKey[etypes.length];
            String salt = null;
            for (int i = 0; i < etypes.length; i++) {
                PAData.SaltAndParams sap = PAData.getSaltAndParams(etypes[i], preauthData);
                if (sap.salt != null) {
                    salt = sap.salt;
                    keys[i] = EncryptionKey.acquireSecretKey(password, sap.salt, etypes[i], sap.params);
                }
            }
            if (salt == null) {
                salt = clientName.getSalt();
            }
            for (int i = 0; i < etypes.length; i++) {
                if (keys[i] == null) {
                    PAData.SaltAndParams sap = PAData.getSaltAndParams(etypes[i], preauthData);
                    keys[i] = EncryptionKey.acquireSecretKey(password, salt, etypes[i], sap.params);
                }
            }
            return keys;
        }
    }

    /**
     * Sets the Kerberos options for this request.
     * @param options the set of options to be used
     * @throws IllegalStateException if this method is called after {@link #action()} has been invoked or
     *                               if the {@link #destroy()} has been called.
     */
    public void setOptions(KDCOptions options) {
        checkState(BuilderState.INIT, strings[12]);
        this.options = options;
    }

    /**
     * Sets the Kerberos server that this object will authenticate to.
     * @param server the target for this credential
     * @throws IllegalStateException if this method is called after {@link #action()} has been invoked or
     *                               if the {@link #destroy()} has been called.
     */
    public void setTarget(PrincipalName server) {
        checkState(BuilderState.INIT, strings[14]);
        serverName = server;
    }

    /**
     * Sets the addresses to be used in the request. This is generally embedded into
     * the ticket obtained based on the response to this request.
     * @throws IllegalStateException if this method is called after {@link #action()} has been invoked
     *                               or if the {@link #destroy()} has been called.
     */
    public void setAddresses(HostAddresses addresses) {
        checkState(BuilderState.INIT, strings[5]);
        this.addresses = addresses;
    }

    /**
     * Builds and returns an instance of KrbAsReq corresponding to the current arguments.
     * @param key the EncryptionKey used for the request. This may be null, such as
     *             on the first attempt of an exchange.
     * @return the KrbAsReq instance object.
     * @throws KrbException if a Kerberos error occurs.
     * @throws IOException  if an I/O error occurs.
     */
    private KrbAsReq buildAsReq(EncryptionKey key) throws KrbException, IOException {
        int[] eTypes = null;
        if (password != null) {
            eTypes = EncryptionTypes.getDefaults(strings[3]);
        } else {
            EncryptionKey[] encKeys = Krb5Util.keysFromJavaxKeyTab(keyTab, clientName);
            eTypes = EncryptionTypes.getDefaults(strings[4], encKeys);
            for (EncryptionKey k : encKeys) {
                k.destroy();
            }
        }
        return new KrbAsReq(key, options, clientName, serverName, startTime, endTime, renewTill, eTypes, addresses);
    }

    private KrbAsReqBuilder processResponse() throws KrbException, Asn1Exception, IOException {
        if (keyTab != null) {
            asResponse.decrypt(keyTab, asRequest, clientName);
        } else {
            asResponse.decrypt(password, asRequest, clientName);
        }
        if (asResponse.getPreauthData() == null) {
            return this;
        } else {
            if (preauthData == null || preauthData.length == 0) {
                preauthData = asResponse.getPreauthData();
            } else {
                int previousLen = preauthData.length;
                int incomingLen = asResponse.getPreauthData().length;
                if (incomingLen > 0) {
                    preauthData = Arrays.copyOf(preauthData, preauthData.length + incomingLen);
                    System.arraycopy(asResponse.getPreauthData(), 0, preauthData, previousLen, incomingLen);
                }
            }
        }
        return this;
    }


    private KrbAsReqBuilder sendRequest() throws KrbException, IOException {
        KdcComm comm = new KdcComm(clientName.getRealmString());
        boolean retry = false;
        EncryptionKey key = null;
        while (true) {
            try {
                asRequest = buildAsReq(key);
                asResponse = new KrbAsRep(comm.send(asRequest.encodeRequest()));
                return this;
            } catch (KrbException we) {
                // 24: pre-authentication failed, 25: pre-authentication required
                if (!retry && (we.returnCode() == 24 || we.returnCode() == 25)) {
                    // KDC wants us to send updated pre-auth

                    debug.out(Krb5Debug.AS, strings[8]);
                    retry = true;
                    KRBError error = we.getError();
                    if (this.password == null) {
                        EncryptionKey[] keys = Krb5Util.keysFromJavaxKeyTab(this.keyTab, this.clientName);
                        key = EncryptionKey.findKey(error.getEType(), keys);
                        if (key != null) {
                            key = (EncryptionKey) key.clone();
                        }
                        for (EncryptionKey k : keys) {
                            k.destroy();
                        }
                    } else {
                        PAData.SaltAndParams sap = PAData.getSaltAndParams(error.getEType(), error.getPA());
                        if (error.getEType() != 0) {
                            key = EncryptionKey.acquireSecretKey(this.password, sap.salt != null ? sap.salt : this.clientName.getSalt(), error.getEType(), sap.params);
                        } else {
                            key = EncryptionKey.acquireSecretKey(this.password, sap.salt != null ? sap.salt : this.clientName.getSalt(), EncryptionTypes.getDefaults(strings[9])[0], null);
                        }

                    }
                    this.preauthData = error.getPA();

                } else {
                    throw we;
                }
            }
        }
    }


    public KrbAsReqBuilder action() throws KrbException, Asn1Exception, IOException  {
        checkState(BuilderState.INIT, strings[11]);
        sendRequest().
                processResponse();
        state = BuilderState.REQ_OK;
        return this;
    }

    /**
     * Sets the client name, filling in the default realm if the name has none,
     * and resets the state of this builder.
     * @throws KrbException if a Kerberos error occurs.
     */
    private void setClient(PrincipalName client) throws KrbException {
        if (client.getRealm() == null) {
            client.setRealm(Config.getInstance().getDefaultRealm());
        }
        clientName = client;
        state = BuilderState.INIT;
    }

    /**
     * This method can be invoked only after the {@link #action()} has been called . The credentials
     * returned by this method can be used like any other AS credential.
     *
     * @return  a Credential object corresponding to this request.
     *
     * @throws Exception if an error occurs.
     * @throws IllegalStateException if this request has not been submitted.
     */
    public Credentials getCreds() throws Exception {
        checkState(BuilderState.REQ_OK, strings[13]);
        return asResponse.getCreds();
    }

    /**
     * Returns the credentials corresponding to this request in an intermediate format. This credential
     * is similar to a credential in a CCache file.
     * @return the {@linkplain CCacheCredentials} object corresponding to this request.
     * @throws IllegalStateException if this request has not been submitted.
     */
    public CCacheCredentials getCCreds() {
        checkState(BuilderState.REQ_OK, strings[10]);
        return asResponse.getCCreds();
    }

    public void destroy() {
        state = BuilderState.DESTROYED;
    }

    private void checkState(BuilderState required, String msg) {
        if (state != required) {
            throw new IllegalStateException(msg + strings[7] + required + strings[6]);
        }
    }

    static {
        String[] values = new String[17];
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
        };
        for (int idx = 0; idx < encoded.length; idx++) {
            char[] chars = encoded[idx].toCharArray();
            int pos = 0;
            // each character is XOR-ed with a mask that repeats every five characters
            while (pos < chars.length) {
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 58;
                        break;
                    case 1:
                        mask = 39;
                        break;
                    case 2:
                        mask = 38;
                        break;
                    case 3:
                        mask = 50;
                        break;
                    default:
                        mask = 96;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
                pos++;
            }
            values[idx] = new String(chars).intern();
        }
        strings = values;
        debug = new Krb5Debug(strings[15] + Thread.currentThread().getName() + strings[16]);
    }
}
