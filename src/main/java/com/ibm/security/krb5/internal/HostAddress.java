/*
 * Holds a Kerberos host address as a type number and its raw bytes. It is built from given values,
 * from an InetAddress or from DER, and encodes back as a two-field sequence. Equality and hash go
 * by type and bytes, so equal addresses work as map or set keys.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * A host address:
 *
 * <pre>
 * HostAddress ::= SEQUENCE {
 *     addr-type  [0] Int32,
 *     address    [1] OCTET STRING
 * }
 * </pre>
 */
public class HostAddress {

    /**
     * Address type numbers: 2 for IPv4, 24 for IPv6.
     */
    private static final int ADDRTYPE_INET = 2;
    private static final int ADDRTYPE_INET6 = 24;

    private int addrType;
    private byte[] address;

    public HostAddress(int addrType, byte[] address) {
        this.addrType = addrType;
        this.address = address.clone();
    }

    /**
     * Any address that is not IPv4 is typed as IPv6, so a 16-byte address gets type 24.
     */
    public HostAddress(InetAddress inet) {
        this(inet instanceof Inet4Address ? ADDRTYPE_INET : ADDRTYPE_INET6, inet.getAddress());
    }

    /**
     * An absent addr-type leaves 0; only the address is required.
     */
    public HostAddress(DerInputStream in) throws IOException {
        for (DerValue field : in.getSequence(2)) {
            switch (field.getTag() & 0x1f) {
            case 0:
                addrType = field.getData().getInteger();
                break;
            case 1:
                address = field.getData().getOctetString();
                break;
            default:
                throw new IOException("HostAddress: unknown field " + (field.getTag() & 0x1f));
            }
        }
        if (address == null) {
            throw new IOException("HostAddress: no address");
        }
    }

    public int getAddrType() {
        return addrType;
    }

    /**
     * Returns a copy, so callers can't change the stored bytes.
     */
    public byte[] getAddress() {
        return address.clone();
    }

    public byte[] asn1Encode() throws IOException {
        DerOutputStream fields = new DerOutputStream();
        fields.putTagged(0, new DerOutputStream().putInteger(addrType));
        fields.putTagged(1, new DerOutputStream().putOctetString(address));
        return fields.toSequence();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof HostAddress && addrType == ((HostAddress) other).addrType
                && Arrays.equals(address, ((HostAddress) other).address);
    }

    /**
     * Combines the same two values that equals compares.
     */
    @Override
    public int hashCode() {
        return 31 * addrType + Arrays.hashCode(address);
    }
}
