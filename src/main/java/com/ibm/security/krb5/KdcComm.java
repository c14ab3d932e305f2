package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;

/**
 * Sends a request to the KDCs of a realm, those krb5.conf names, else those
 * DNS names, one after another until one answers.
 */
class KdcComm {

    private static final Krb5Debug logger = new Krb5Debug("[KdcComm]");

    private final String realm;

    KdcComm(String realm) {
        this.realm = realm;
    }

    static Krb5Debug logger() {
        return logger;
    }

    /**
     * The reply of the first KDC that answers, each tried as KdcExchange does,
     * with [libdefaults] kdc_timeout (milliseconds, default 30000) and
     * max_retries (default 3); TCP first for requests longer than
     * udp_preference_limit (default 1465 bytes).
     */
    byte[] send(byte[] request) throws IOException, KrbException {
        Config config = Config.getInstance();
        String[] kdcs = config.getKDCList(realm);
        // DNS is asked only when krb5.conf names no KDC for the realm.
        if (kdcs == null) {
            kdcs = KrbServiceLocator.getKerberosService(realm);
        }
        if (kdcs == null) {
            throw new KrbException("No KDC is known for the realm " + realm, true);
        }
        int timeout = setting(config, "kdc_timeout", 30000);
        int retries = setting(config, "max_retries", 3);
        // A request exactly as long as the limit still goes over UDP first.
        boolean useTcp = request.length > setting(config, "udp_preference_limit", 1465);
        IOException failure = null;
        for (String kdc : kdcs) {
            // The port follows the last colon: "kdc:750" gives host kdc, port 750. With no colon,
            // or one at index 0, the whole string is the host and the port is 88.
            int colon = kdc.lastIndexOf(':');
            String host = colon > 0 ? kdc.substring(0, colon) : kdc;
            int port = colon > 0 ? Integer.parseInt(kdc.substring(colon + 1)) : 88;
            try {
                byte[] reply = AccessController.doPrivileged(
                        new KdcExchange(host, port, useTcp, timeout, retries, request));
                // A null reply counts as no answer, and the next KDC is tried.
                if (reply != null) {
                    return reply;
                }
            } catch (PrivilegedActionException e) {
                // A KrbException from one KDC ends the search at once, without trying the rest.
                if (e.getException() instanceof KrbException) {
                    throw (KrbException) e.getException();
                }
                // An IOException is only remembered, and the next KDC is tried.
                failure = (IOException) e.getException();
                logger.out(Krb5Debug.KDC, kdc + ": " + failure);
            }
        }
        // The last IOException seen is rethrown. If every KDC gave a null reply, a generic
        // IOException is thrown.
        throw failure != null ? failure : new IOException("No reply from the KDCs of " + realm);
    }

    private static int setting(Config config, String name, int fallback) {
        String value = config.getDefault(name, "libdefaults");
        try {
            // A missing or non-numeric setting falls back to the default.
            return value == null ? fallback : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
