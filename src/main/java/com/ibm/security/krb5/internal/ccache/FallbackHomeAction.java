package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Reads the working directory, from the system property user.dir, for a user without a home.
 */
class FallbackHomeAction implements PrivilegedAction<String> {

    @Override
    public String run() {
        // Null when user.dir is not set.
        return System.getProperty("user.dir");
    }
}
