/*
 * Holds a fixed list of host addresses, copied on the way in and out so callers can't change it,
 * and DER-encodes it as a SEQUENCE of each address's own encoding. getLocalAddresses builds one
 * from every address the local host name resolves to.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.net.InetAddress;

/**
 * A list of host addresses (HostAddresses ::= SEQUENCE OF HostAddress).
 */
public class HostAddresses {

    private final HostAddress[] addresses;

    public HostAddresses(HostAddress[] addresses) {
        this.addresses = addresses.clone();
    }

    public HostAddress[] getAddresses() {
        return addresses.clone();
    }

    public byte[] asn1Encode() throws IOException {
        DerOutputStream items = new DerOutputStream();
        for (HostAddress address : addresses) {
            items.write(address.asn1Encode());
        }
        return items.toSequence();
    }

    /** The addresses of this host. */
    public static HostAddresses getLocalAddresses() throws IOException {
        // The host name is resolved again with getAllByName so each address the name has is
        // listed, not only the single one getLocalHost returns.
        InetAddress[] local = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
        HostAddress[] addresses = new HostAddress[local.length];
        for (int i = 0; i < local.length; i++) {
            addresses[i] = new HostAddress(local[i]);
        }
        return new HostAddresses(addresses);
    }
}
