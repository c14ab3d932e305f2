package com.ibm.security.jgss.mech.krb5;

import java.io.ByteArrayOutputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;

/**
 * Channel bindings as the Bnd field of the GSS checksum carries them (RFC 1964
 * section 1.1.1): the MD5 hash of the addresses and the application data.
 */
class ChannelBindings extends ChannelBinding {

    private byte[] encoded;

    ChannelBindings(InetAddress initiator, InetAddress acceptor, byte[] appData) {
        super(initiator, acceptor, appData);
    }

    /** The Bnd field when there are no bindings: 16 zero bytes. */
    static byte[] getEmptyEncoding() {
        return new byte[16];
    }

    /** Hashes each address (type and length, little-endian, then value) and the application data. */
    void encode() throws GSSException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        putAddress(out, getInitiatorAddress());
        putAddress(out, getAcceptorAddress());
        byte[] appData = getApplicationData();
        // Null application data hashes as a zero length followed by no bytes.
        putValue(out, appData == null ? new byte[0] : appData);
        try {
            // The digest is kept for getEncoded, which returns null until this runs.
            encoded = MessageDigest.getInstance("MD5").digest(out.toByteArray());
        } catch (NoSuchAlgorithmException e) {
            throw new GSSException(GSSException.FAILURE, 0, "Channel bindings: " + e.getMessage());
        }
    }

    byte[] getEncoded() {
        return encoded;
    }

    // address types of RFC 2744: GSS_C_AF_INET, GSS_C_AF_NULLADDR; 24 is the usual one for IPv6
    private static void putAddress(ByteArrayOutputStream out, InetAddress address) {
        // A null address, or one that is neither IPv4 nor IPv6, gets type 255.
        int type = address instanceof Inet4Address ? 2 : address instanceof Inet6Address ? 24 : 255;
        // Each integer goes out little-endian: IPv4 type 2 is 02 00 00 00, then length 4 is 04 00
        // 00 00.
        out.writeBytes(BaseToken.intToLeBytes4(type));
        putValue(out, address == null ? new byte[0] : address.getAddress());
    }

    private static void putValue(ByteArrayOutputStream out, byte[] value) {
        out.writeBytes(BaseToken.intToLeBytes4(value.length));
        out.writeBytes(value);
    }
}
