package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Reads the home directory of the user, from the system property user.home.
 */
class UserHomeAction implements PrivilegedAction<String> {

    @Override
    public String run() {
        // Null when user.home is not set.
        return System.getProperty("user.home");
    }
}
