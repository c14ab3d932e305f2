/*
 * Parses and builds framed tokens. The two-argument constructor holds a mechanism and an inner
 * token, and asn1Encode frames them. The parsing constructors read the tag and the length, then
 * split the body into the OID and the bytes that follow it. The byte-array constructor delegates
 * to the stream one. Every read or parse failure becomes a DEFECTIVE_TOKEN GSSException.
 */
package com.ibm.security.jgss;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.ObjectIdentifier;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The GSS-API generic token framing (RFC 2743 section 3.1): the tag 0x60, the
 * length, the mechanism's OBJECT IDENTIFIER, then the mechanism's inner token.
 */
public class TokenHeader {

    private static final int TOKEN_TAG = 0x60;

    private final Oid mechanism;
    private final byte[] mechToken;

    public TokenHeader(Oid mechanism, byte[] mechToken) {
        this.mechanism = mechanism;
        this.mechToken = mechToken;
    }

    /** Reads a framed token; the callers pass true: the framing must be there. */
    public TokenHeader(byte[] token, boolean framed) throws GSSException {
        // Wraps the array in a stream, so bytes after the framed token are ignored.
        this(new ByteArrayInputStream(token), framed);
    }

    /** Reads a framed token from the stream, leaving what follows it unread. */
    public TokenHeader(InputStream in, boolean framed) throws GSSException {
        try {
            if (readByte(in) != TOKEN_TAG) {
                throw new IOException("not a GSS-API token");
            }
            // Short form when the top bit is clear; otherwise the low 7 bits count the length
            // bytes that follow. For example, 0x82 0x01 0x23 gives count 2 and length 0x0123 =
            // 291.
            int length = readByte(in);
            if (length > 0x7F) {
                int count = length & 0x7F;
                // A count of 0 is the indefinite form, and more than 4 bytes would not fit in an
                // int.
                if (count == 0 || count > 4) {
                    throw new IOException("unsupported length encoding");
                }
                // With four length bytes and a first byte of 0x80 or more, the shift makes length
                // negative.
                length = 0;
                for (int i = 0; i < count; i++) {
                    length = (length << 8) | readByte(in);
                }
            }
            // Math.max keeps readNBytes from throwing on a negative length; the check below then
            // rejects it, since 0 != length.
            byte[] body = in.readNBytes(Math.max(length, 0));
            if (body.length != length) {
                throw new IOException("the token ends early");
            }
            DerInputStream der = new DerInputStream(body);
            mechanism = new Oid(der.getOID().toString());
            // available() is what is left after the OID, so the inner token is the body's tail.
            // For a 20-byte body whose OID takes 11 bytes, available is 9 and the copy is bytes 11
            // to 20.
            mechToken = Arrays.copyOfRange(body, body.length - der.available(), body.length);
        } catch (IOException e) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, "Token header: " + e.getMessage());
        }
    }

    /**
     * Turns read's -1 at end of stream into an IOException, so truncation is reported as a
     * defective token.
     */
    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new IOException("the token ends early");
        }
        return b;
    }

    public byte[] asn1Encode() throws GSSException {
        try {
            // The inner token is appended raw after the OID, with no tag of its own; write then
            // adds tag 0x60 and the DER length over both.
            DerOutputStream body = new DerOutputStream().putOID(new ObjectIdentifier(mechanism.toString()));
            body.write(mechToken);
            DerOutputStream token = new DerOutputStream();
            token.write((byte) TOKEN_TAG, body.toByteArray());
            return token.toByteArray();
        } catch (IOException e) {
            // Encoding failures are reported as FAILURE, not DEFECTIVE_TOKEN.
            throw new GSSException(GSSException.FAILURE, 0, "Token header: " + e.getMessage());
        }
    }

    public Oid getMechanism() {
        return mechanism;
    }

    public byte[] getMechToken() {
        return mechToken;
    }
}
