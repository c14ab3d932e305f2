package com.ibm.security.krb5.internal.util;

/**
 * Tells whether this platform is one whose native character set is EBCDIC.
 */
final class PlatformCheck {

    private PlatformCheck() {
    }

    static boolean isActive() {
        // A missing os.name reads as empty, which matches neither name, so the check is false.
        String os = System.getProperty("os.name", "");
        return os.equalsIgnoreCase("z/OS") || os.equalsIgnoreCase("OS/390");
    }
}
