package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedAction;

/**
 * Reads the default realm the system property java.security.krb5.realm names.
 */
class DefaultRealmAction implements PrivilegedAction<String> {

    @Override
    public String run() {
        // Returns null when the property is not set.
        return System.getProperty("java.security.krb5.realm");
    }
}
