/*
 * Writes a credentials cache to a stream. The constructor writes the version and, for 0x0504, an
 * empty header; the caller then writes the default principal with writePrincipal, followed by each
 * credential with writeCredentials. The version chosen at construction decides the principal
 * layout and whether the key type is written twice. Every variable-length field goes out as a
 * four-byte length followed by its bytes, with length 0 for none.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.AuthorizationDataEntry;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.util.KerberosOutputStream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a credentials cache in the layout CCacheInputStream reads: the
 * version, for 0x0504 a header, the default principal, then credentials.
 */
class CCacheWriter extends KerberosOutputStream {

    CCacheWriter(OutputStream out, int version) throws IOException {
        super(out, version);
        // The version goes first so that a reader can pick the layout of everything after it.
        writeShort(version);
        if (version == 0x0504) {
            // an empty header: no KDC time offset
            writeShort(0);
        }
    }

    void writePrincipal(PrincipalName name) throws IOException {
        String[] components = name.getNameStrings();
        // version 0x0501 has no name type and counts the realm among the components
        if (version == 0x0501) {
            // For example, the principal a/b@R in 0x0501 writes a count of 3, then R, a and b.
            writeInt(components.length + 1);
        } else {
            // Other versions write the name type, then a count of the components alone.
            writeInt(name.getNameType());
            writeInt(components.length);
        }
        writeString(name.getRealmString());
        for (String component : components) {
            writeString(component);
        }
    }

    void writeCredentials(CCacheCredentials creds) throws IOException {
        writePrincipal(creds.client);
        writePrincipal(creds.serverName);
        writeShort(creds.key.getEType());
        // Only 0x0503 writes the key type a second time; other versions write it once.
        if (version == 0x0503) {
            writeShort(creds.key.getEType());
        }
        writeData(creds.key.getBytes());
        for (KerberosTime time : new KerberosTime[] {creds.time, creds.startTime, creds.endTime, creds.renewTill}) {
            // Each time is getTime divided by 1000 and cut to an int, and a null time is written
            // as 0; the order is auth, start, end, renew-till.
            writeInt(time == null ? 0 : (int) (time.getTime() / 1000));
        }
        writeByte(creds.isEncInSKey ? 1 : 0);
        boolean[] flagBits = creds.flags.toBooleanArray();
        int bits = 0;
        // Flag bit i goes to bit 31 - i of the int, so forwardable (bit 1) gives 1 << 30 =
        // 0x40000000; bit 0 is skipped and bits from 32 up are dropped.
        for (int i = 1; i < flagBits.length && i < 32; i++) {
            if (flagBits[i]) {
                bits |= 1 << (31 - i);
            }
        }
        writeInt(bits);
        // Null addresses or authorization data are written as a count of 0.
        HostAddress[] addresses = creds.caddr == null ? new HostAddress[0] : creds.caddr.getAddresses();
        writeInt(addresses.length);
        for (HostAddress address : addresses) {
            writeShort(address.getAddrType());
            writeData(address.getAddress());
        }
        AuthorizationDataEntry[] entries = creds.authData == null ? new AuthorizationDataEntry[0]
                : creds.authData.getEntries();
        writeInt(entries.length);
        for (AuthorizationDataEntry entry : entries) {
            writeShort(entry.getType());
            writeData(entry.getData());
        }
        // A null ticket or second ticket is written as length 0.
        writeData(creds.ticket == null ? null : creds.ticket.asn1Encode());
        writeData(creds.secondTicket == null ? null : creds.secondTicket.asn1Encode());
    }

    /** A length, then the bytes; length 0 for none. */
    private void writeData(byte[] data) throws IOException {
        writeInt(data == null ? 0 : data.length);
        if (data != null) {
            write(data);
        }
    }
}
