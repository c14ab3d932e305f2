package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Reads the name of the user, from the system property user.name.
 */
class UserNameAction implements PrivilegedAction<String> {

    @Override
    public String run() {
        // Null when user.name is not set.
        return System.getProperty("user.name");
    }
}
