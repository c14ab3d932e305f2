/*
 * Reads a received Wrap token from a stream only when unwrap is called, then hands the bytes to
 * the array-based Krb5WrapToken2 parse and unwrap.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.io.IOException;
import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * The stream form of Krb5WrapToken2: reads a received token, its 16-byte
 * header and 12-byte AES checksum, from an InputStream.
 */
class Krb5StreamWrapToken extends Krb5WrapToken2 {

    private final InputStream in;

    Krb5StreamWrapToken(int tokenType, InputStream in, MessageProp msgProp, int seqNumber, boolean initiator,
            EncryptionKey key, byte[] flags) throws GSSException {
        // No token bytes reach the superclass here; the stream is read later, in unwrap.
        super(tokenType, msgProp, seqNumber, initiator, key, flags);
        this.in = in;
    }

    @Override
    BaseToken unwrap() throws GSSException {
        byte[] token;
        try {
            // Reads up to 28 bytes; at end of stream readNBytes returns fewer rather than failing.
            token = in.readNBytes(16 + 12);
        } catch (IOException e) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, "Token: " + e.getMessage());
        }
        // The bytes read are parsed from offset 0 for their actual length.
        return new Krb5WrapToken2(tokenType, token, 0, token.length, messageProp, sequenceNumber, initiator, key,
                flags).unwrap();
    }
}
