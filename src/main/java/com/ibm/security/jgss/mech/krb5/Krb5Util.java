package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;

import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;

/**
 * Bridges between the JDK's Kerberos classes and this library's.
 */
public final class Krb5Util {

    private Krb5Util() {
    }

    /** The principal's keys in the keytab; none when it holds none. */
    public static EncryptionKey[] keysFromJavaxKeyTab(KeyTab keyTab, PrincipalName principal) {
        // Matches by the principal's string form; KeyTab.getKeys gives an empty array when none
        // match.
        KerberosKey[] keys = keyTab.getKeys(new KerberosPrincipal(principal.toString()));
        EncryptionKey[] result = new EncryptionKey[keys.length];
        for (int i = 0; i < keys.length; i++) {
            // Keeps each key's type and version number, with the KerberosKey's encoding as the
            // bytes.
            result[i] = new EncryptionKey(keys[i].getEncoded(), keys[i].getKeyType(), keys[i].getVersionNumber());
        }
        return result;
    }
}
