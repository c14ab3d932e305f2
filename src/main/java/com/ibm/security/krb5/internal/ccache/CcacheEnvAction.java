package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Reads the cache name the environment variable KRB5CCNAME gives.
 */
class CcacheEnvAction implements PrivilegedAction<String> {

    @Override
    public String run() {
        // Null when KRB5CCNAME is not set.
        return System.getenv("KRB5CCNAME");
    }
}
