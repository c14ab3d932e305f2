package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * The base of the RFC 4121 Wrap tokens (section 4.2.6.2): token id 05 04,
 * flags, filler, EC and RRC, then the sequence number; the checksum of data and
 * header; the parse of a received token.
 */
abstract class BaseToken2 extends BaseToken {

    private static final byte[] TOKEN_ID = {0x05, 0x04};

    /** 1 a token to wrap, 2 a received token, 3 an unwrapped one. */
    protected int tokenId;
    /** The header received, or null. */
    protected byte[] receivedHeader;
    /** The Sealed flag of the header's flags byte. */
    protected byte[] privacyMask = FLAG_TWO;
    /** The sequence number. */
    protected int seqNumber;
    protected boolean initiator;
    protected EncryptionKey key;
    protected MessageProp messageProp;

    BaseToken2(int tokenId, byte[] receivedHeader, MessageProp msgProp, int seqNumber, boolean initiator, EncryptionKey key) {
        this.tokenId = tokenId;
        this.receivedHeader = receivedHeader;
        this.messageProp = msgProp;
        this.seqNumber = seqNumber;
        this.initiator = initiator;
        this.key = key;
    }

    abstract byte[] getPayload() throws GSSException;

    abstract byte[] wrap() throws GSSException;

    abstract BaseToken unwrap() throws GSSException;

    @Override
    byte[] encode() throws GSSException {
        return wrap();
    }

    @Override
    BaseToken decode() throws GSSException {
        return unwrap();
    }

    /** The first 8 bytes of the header: EC and RRC zero, the flags SentByAcceptor and Sealed as they apply. */
    byte[] assembleHeader() {
        // SentByAcceptor is set only when this side is the acceptor, and Sealed only when privacy
        // is requested.
        byte flags = (byte) ((initiator ? 0 : FLAG_ONE[0]) | (messageProp.getPrivacy() ? privacyMask[0] : 0));
        // Byte 3 is the filler; the 8 sequence bytes aren't part of this header.
        return new byte[] {TOKEN_ID[0], TOKEN_ID[1], flags, FF_BYTE, 0, 0, 0, 0};
    }

    byte[] checksum(byte[] header, byte[] data, int offset, int length, int usage, EncryptionKey key)
            throws GSSException {
        // Only data from offset up to offset + length is checksummed, and that range must lie
        // within data.
        return new ChecksumComputer(header, Arrays.copyOfRange(data, offset, offset + length), key, true, usage)
                .compute();
    }

    ParsedToken2 parse(byte[] token) throws GSSException {
        // A Wrap token has at least the 16-byte header; a shorter token or another token id is
        // rejected.
        if (token.length < 16 || token[0] != TOKEN_ID[0] || token[1] != TOKEN_ID[1]) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, "Not a wrap token");
        }
        // Splits at byte 16 into the header and the rest, which may be empty.
        return new ParsedToken2(Arrays.copyOf(token, 16), Arrays.copyOfRange(token, 16, token.length));
    }

    /** One parse of a received Wrap token. */
    static class ParsedToken2 {

        private final byte[] header;
        private final byte[] data;

        ParsedToken2(byte[] header, byte[] data) {
            this.header = header;
            this.data = data;
        }

        /** The header as received. */
        byte[] getHeader() {
            return header;
        }

        /** The header as the checksum covers it: EC and RRC zero. */
        byte[] getZeroedHeader() {
            byte[] zeroed = header.clone();
            // Bytes 4 to 7 are EC and RRC; the sender computed the checksum with them zero.
            Arrays.fill(zeroed, 4, 8, (byte) 0);
            return zeroed;
        }

        /** What follows the header. */
        byte[] getData() {
            return data;
        }

        boolean isConfidential() {
            return (header[2] & FLAG_TWO[0]) != 0;
        }

        /** EC: the checksum's length in a token without confidentiality. */
        int getLength() {
            // EC is big-endian, so bytes 00 0C give 12.
            return (header[4] & 0xFF) << 8 | (header[5] & 0xFF);
        }

        /** The 8 sequence bytes. */
        byte[] getSequenceBytes() {
            return Arrays.copyOfRange(header, 8, 16);
        }
    }
}
