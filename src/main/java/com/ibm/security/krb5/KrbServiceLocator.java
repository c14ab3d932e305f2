package com.ibm.security.krb5;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Finds the KDCs of a realm in DNS: the SRV records of _kerberos._udp.REALM,
 * else of _kerberos._tcp.REALM, asked of the DNS server that the property
 * java.naming.provider.url names, else of the system's resolver.
 */
final class KrbServiceLocator {

    private KrbServiceLocator() {
    }

    /** What the lookup of _kerberos._udp asks for. */
    static String[] attributeIds() {
        // A new array on each call, so a caller can't alter what the next lookup asks for.
        return new String[] {"SRV"};
    }

    /** What the lookup of _kerberos._tcp asks for. */
    static String[] altAttributeIds() {
        return new String[] {"SRV"};
    }

    /** The KDCs as host:port, in the order of their records' priority and weight; null when DNS names none. */
    static String[] getKerberosService(String realm) {
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
        env.put(Context.PROVIDER_URL, System.getProperty(Context.PROVIDER_URL, "dns:"));
        try {
            DirContext context = new InitialDirContext(env);
            try {
                Attribute srv = null;
                try {
                    // A failed _udp lookup is dropped here so that _tcp is still tried. srv is
                    // also null when the _udp name has no SRV attribute.
                    srv = AccessController.doPrivileged(
                            new DirAttributesLookup(context, "_kerberos._udp." + realm)).get("SRV");
                } catch (PrivilegedActionException e) {
                    // no _udp records: ask for _tcp
                }
                if (srv == null) {
                    srv = AccessController.doPrivileged(
                            new DirAttributesLookupAlt(context, "_kerberos._tcp." + realm)).get("SRV");
                }
                // Null only when neither lookup returned SRV records.
                return srv == null ? null : order(srv);
            } finally {
                // Closed even when a lookup throws.
                context.close();
            }
        } catch (NamingException | PrivilegedActionException e) {
            KdcComm.logger().out(Krb5Debug.KDC, "No KDC for " + realm + " in DNS: " + e);
            return null;
        }
    }

    private static String[] order(Attribute srv) throws NamingException {
        List<SrvRecord> records = new ArrayList<>();
        for (NamingEnumeration<?> values = srv.getAll(); values.hasMore();) {
            try {
                // A value that isn't a String, or that SrvRecord can't read, is skipped.
                records.add(new SrvRecord((String) values.next()));
            } catch (Exception e) {
                // a record that can't be read names no KDC
            }
        }
        // Sorted by SrvRecord's own ordering.
        Collections.sort(records);
        String[] kdcs = new String[records.size()];
        for (int i = 0; i < kdcs.length; i++) {
            // the target is a fully qualified name: drop its final dot
            kdcs[i] = records.get(i).hostAndPort.replace(".:", ":");
        }
        return kdcs;
    }
}
