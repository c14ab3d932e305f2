package com.ibm.security.jgss;

/**
 * Interoperability switches of the GSS-API mechanisms, each a boolean system
 * property of the com.ibm.security.jgss namespace, false when not set.
 */
public final class GSSUtil {

    private GSSUtil() {
    }

    /** SPNEGO: the response token also stands as the mechListMIC, and a received MIC is ignored. */
    public static boolean useMSInterop() {
        // Read on every call, so a property set later takes effect; only "true", in any case,
        // turns it on.
        return Boolean.getBoolean("com.ibm.security.jgss.useMSInterop");
    }

    /** RC4-HMAC wrap tokens: the data key is derived from the encrypted sequence number. */
    public static boolean is2478Behavior() {
        return Boolean.getBoolean("com.ibm.security.jgss.is2478Behavior");
    }
}
