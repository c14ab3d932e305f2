/*
 * Builds an exception's message from the shared exception bundle and throws it. The overloads with
 * args fill the text through MessageFormat. The return type is void, so the compiler does not see
 * that a call ends the caller's method; a return or throw may still be needed after it.
 */
package com.ibm.security.jgss.i18n;

import java.io.IOException;

import org.ietf.jgss.GSSException;

/**
 * Throws exceptions whose text comes from the exception bundle. Every method
 * always throws.
 */
public final class I18NException {

    /**
     * Shared instance for every method; a key the bundle lacks yields the key itself as the
     * message text.
     */
    private static final PropertyResource resource = PropertyResource.getExceptionInstance();

    private I18NException() {
    }

    public static void throwGSSException(int major, int minor, String key) throws GSSException {
        throw new GSSException(major, minor, resource.getString(key));
    }

    public static void throwGSSException(int major, int minor, String key, Object[] args) throws GSSException {
        throw new GSSException(major, minor, resource.getFormattedString(key, args));
    }

    public static void throwIOException(String key) throws IOException {
        throw new IOException(resource.getString(key));
    }

    public static void throwIOException(String key, Object[] args) throws IOException {
        throw new IOException(resource.getFormattedString(key, args));
    }

    public static void throwIllegalArgumentException(String key) {
        throw new IllegalArgumentException(resource.getString(key));
    }

    public static void throwIllegalArgumentException(String key, Object[] args) {
        throw new IllegalArgumentException(resource.getFormattedString(key, args));
    }

    public static void throwRuntimeException(String key) {
        throw new RuntimeException(resource.getString(key));
    }

    /**
     * The only method here that throws a checked plain Exception.
     */
    public static void throwException(String key, Object[] args) throws Exception {
        throw new Exception(resource.getFormattedString(key, args));
    }
}
