/*
 * Command-line kinit. It parses the options and builds an AS request from a keytab when one is
 * named, otherwise from a password. It asks for the krbtgt ticket of the principal's realm with
 * the forwardable, proxiable and renewable choices, then stores the reply in the named credentials
 * cache. Any KrbException, IOException or runtime exception prints its message and ends the
 * process with status 1.
 */
package com.ibm.security.krb5.internal.tools;

import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.KrbAsReqBuilder;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.ccache.CredentialsCache;

import java.io.BufferedReader;
import java.io.Console;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.security.auth.kerberos.KeyTab;

/**
 * kinit: gets a ticket-granting ticket for a principal, with its password or
 * its keytab, and stores it in a credentials cache.
 */
public class Kinit {

    public static void main(String[] args) {
        try {
            KinitOptions options = new KinitOptions(args);
            PrincipalName principal = options.getPrincipal();
            // A missing principal goes through the same error path, exiting with 1.
            if (principal == null) {
                throw new IllegalArgumentException("No principal name given");
            }
            KrbAsReqBuilder builder;
            // A keytab path takes precedence over any password given.
            if (options.getKeytabPath() != null) {
                builder = new KrbAsReqBuilder(principal, KeyTab.getInstance(new File(options.getKeytabPath())));
            } else {
                // A password from the options is used as given; otherwise it is read from the
                // console or from standard input.
                char[] password = options.password != null ? options.password.toCharArray() : readPassword(principal);
                builder = new KrbAsReqBuilder(principal, password);
            }
            KDCOptions kdcOptions = new KDCOptions();
            // Each option is set only when its flag is exactly 1; any other value clears it.
            kdcOptions.set(KDCOptions.FORWARDABLE, options.forwardFlag == 1);
            kdcOptions.set(KDCOptions.PROXIABLE, options.proxiableFlag == 1);
            kdcOptions.set(KDCOptions.RENEWABLE, options.renewFlag == 1);
            builder.setOptions(kdcOptions);
            String realm = principal.getRealmString();
            builder.setTarget(new PrincipalName("krbtgt/" + realm + "@" + realm, PrincipalName.KRB_NT_SRV_INST));
            // Sends the request; getCCreds can only be read after this call.
            builder.action();

            CredentialsCache cache = CredentialsCache.openCache(principal, options.ccacheName);
            // A null from openCache is reported as an IOException, so it exits the same way as
            // other failures.
            if (cache == null) {
                throw new IOException("Can't create the credentials cache " + options.ccacheName);
            }
            cache.addCredential(builder.getCCreds());
            cache.readCache();
            System.out.println("New ticket is stored in cache file " + options.ccacheName);
        } catch (KrbException | IOException | RuntimeException e) {
            System.err.println("kinit: " + e.getMessage());
            System.exit(1);
        }
    }

    /** The password from the console, else the first line of standard input. */
    private static char[] readPassword(PrincipalName principal) throws IOException {
        Console console = System.console();
        if (console != null) {
            return console.readPassword("Password for %s: ", principal);
        }
        // Without a console, the first line of standard input is taken, as when input is piped;
        // end of input with no line is an error.
        String line = new BufferedReader(new InputStreamReader(System.in)).readLine();
        if (line == null) {
            throw new IOException("No password given");
        }
        return line.toCharArray();
    }
}
