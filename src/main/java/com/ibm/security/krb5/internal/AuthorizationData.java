package com.ibm.security.krb5.internal;

/**
 * Authorization data, a list of typed elements (RFC 4120 section 5.2.6).
 */
public class AuthorizationData {

    /**
     * Copied in and out, so no caller can change this array.
     */
    private final AuthorizationDataEntry[] entries;

    public AuthorizationData(AuthorizationDataEntry[] entries) {
        this.entries = entries.clone();
    }

    public AuthorizationDataEntry[] getEntries() {
        return entries.clone();
    }
}
