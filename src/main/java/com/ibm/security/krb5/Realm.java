/*
 * Wraps a realm name that must be non-empty and free of / and @, the separators PrincipalName
 * uses, and DER-encodes it as a GeneralString. Two realms are equal only when their names match
 * exactly, case included.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;

/**
 * A Kerberos realm name (Realm ::= KerberosString).
 */
public class Realm {

    private final String name;

    public Realm(String name) throws RealmException {
        // A null name fails here too, so every Realm has a usable name.
        if (name == null || name.isEmpty() || name.indexOf('/') >= 0 || name.indexOf('@') >= 0) {
            throw new RealmException(60, "Not a realm name: " + name);
        }
        this.name = name;
    }

    public byte[] asn1Encode() throws IOException {
        return new DerOutputStream().putGeneralString(name).toByteArray();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Realm && name.equals(((Realm) other).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
