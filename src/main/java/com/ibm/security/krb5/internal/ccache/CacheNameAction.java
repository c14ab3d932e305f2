package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * The name of a cache: the path of its file.
 */
class CacheNameAction implements PrivilegedAction<String> {

    private final CredentialsCache2 cache;

    CacheNameAction(CredentialsCache2 cache) {
        this.cache = cache;
    }

    @Override
    public String run() {
        // Returns the stored path as it is, without checking that the file exists.
        return cache.cachePath;
    }
}
