/*
 * Builds and reads Kerberos GSS per-message tokens. The static factories turn a MessageProp's QOP
 * and the session key into a Krb5Context header, then pick a concrete token class by the header's
 * type, for either a byte array or an InputStream. Subclasses supply wrap and unwrap. This base
 * class checks the constructor arguments, writes the shared token prefix (the id bytes, then the
 * header bytes, then four filler bytes), and splits a received token into Krb5TokenParts. The
 * token id, the filler, the debug logger and the message table are static and are filled in once
 * by the static initializer.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

abstract class MessageToken extends BaseToken {
    protected static final byte[] tokenId;
    protected static final byte[] filler;
    /**
     * Stored as given by the constructor; it is only returned by getSequenceNumber and is not
     * encoded by any code here.
     */
    protected int sequenceNumber;
    /**
     * The constructor always overwrites this default.
     */
    protected boolean initiator = true;
    protected Krb5Context header;
    protected MessageProp messageProp;
    protected EncryptionKey encryptionKey;
    /**
     * These stay null unless the eight-argument constructor sets them. getChecksum and getPayload
     * return them as they are.
     */
    protected byte[] checksum = null;
    protected byte[] tokenHeader = null;
    /**
     * Only 1, 2 or 3 pass the constructor check. Only mode 3 unlocks getChecksum, getPayload (and
     * so encode and process) and getHeaderType.
     */
    protected int mode;
    private static Debug debug;
    private static final String[] messages;

    /**
     * The header's type picks the class. Types 2 and 5 give Krb5WrapToken and type 4 gives
     * Krb5WrapToken3. For example, QOP 0 with an eType 16 key yields type 5.
     */
    static MessageToken createToken(int mode, byte[] data, int offset, int length, MessageProp prop, int sequenceNumber, boolean initiator, EncryptionKey key) throws GSSException {
        Krb5Context header = chooseHeaderForProp(prop, key);
        switch (header.getType()) {
            case 2:
            case 5:
                return new Krb5WrapToken(mode, data, offset, length, prop, sequenceNumber, initiator, key, header);
            case 4:
                return new Krb5WrapToken3(mode, data, offset, length, prop, sequenceNumber, initiator, key, header);
            default:
                I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[17], new Integer[]{new Integer(header.getType())});
        }
        return null;
    }

    /**
     * Uses the same type-to-class mapping as createToken, but builds stream-reading token classes.
     */
    static MessageToken createStreamToken(int mode, InputStream stream, MessageProp prop, int sequenceNumber, boolean initiator, EncryptionKey key) throws GSSException {
        Krb5Context header = chooseHeaderForProp(prop, key);
        switch (header.getType()) {
            case 2:
            case 5:
                return new Krb5WrapStreamToken(mode, stream, prop, sequenceNumber, initiator, key, header);
            case 4:
                return new Krb5StreamWrapToken2(mode, stream, prop, sequenceNumber, initiator, key, header);
            default:
                I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[1], new Integer[]{new Integer(header.getType())});
        }
        return null;
    }

    /**
     * A non-zero QOP is used directly as the header type, and its seal value is fixed: 5 maps to
     * 8, 2 to 6 and 4 to 7. Any other QOP is rejected with BAD_QOP. For the default QOP, the key
     * must be present.
     */
    static Krb5Context chooseHeader(int qop, EncryptionKey key) throws GSSException {

        Krb5Context header;
        if (qop == 0) {
            // the default QOP picks the header from the key's encryption type
            if (key == null) {
                I18NException.throwGSSException(GSSException.FAILURE, 0, messages[15]);
            }

            int eType = key.getEType();
            // eType 16 gives (5, 8), an RC4-HMAC type gives (4, 7), and every other eType falls
            // back to (2, 6).
            if (eType == 16) {
                header = new Krb5Context(5, 8);
            } else if (EncryptedData.isRc4HMacEncType(eType)) {
                header = new Krb5Context(4, 7);
            } else {
                header = new Krb5Context(2, 6);
            }

            debug.out(6, messages[16] + header + messages[14] + eType);
        } else {
            int sealAlg = 0;
            if (qop == 5) {
                sealAlg = 8;
            } else if (qop == 2) {
                sealAlg = 6;
            } else if (qop == 4) {
                sealAlg = 7;
            } else {
                I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[13], new Integer[]{new Integer(qop)});
            }

            header = new Krb5Context(qop, sealAlg);
            debug.out(6, messages[12] + header);
        }

        return header;
    }

    /**
     * A null prop is rejected with BAD_QOP before its QOP is read.
     */
    private static Krb5Context chooseHeaderForProp(MessageProp prop, EncryptionKey key) throws GSSException {
        try {
            if (prop == null) {
                I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[11]);
            }
        } catch (GSSException e) {
            throw e;
        }

        int qop = prop.getQOP();
        return chooseHeader(qop, key);
    }

    /**
     * Checks run in this order: mode, key, prop, header. The first failure decides the error code,
     * which is FAILURE for mode or key and BAD_QOP for prop or header. No field is assigned until
     * every check has passed.
     */
    protected MessageToken(int mode, MessageProp prop, int sequenceNumber, boolean initiator, EncryptionKey key, Krb5Context header) throws GSSException {
        try {
            if (mode != 1 && mode != 2 && mode != 3) {
                I18NException.throwGSSException(GSSException.FAILURE, 0, messages[5], new Integer[]{new Integer(mode)});
            } else {
                this.mode = mode;
            }
        } catch (GSSException e) {
            throw e;
        }

        try {
            if (key == null) {
                I18NException.throwGSSException(GSSException.FAILURE, 0, messages[3]);
            }
        } catch (GSSException e) {
            throw e;
        }

        try {
            if (prop == null) {
                I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[2]);
            }
        } catch (GSSException e) {
            throw e;
        }

        try {
            if (header == null) {
                I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[4]);
            }
        } catch (GSSException e) {
            throw e;
        }

        this.messageProp = prop;
        this.header = header;
        this.sequenceNumber = sequenceNumber;
        this.initiator = initiator;
        this.encryptionKey = key;
    }

    /**
     * Runs every check of the main constructor first, and only then attaches the given checksum
     * and token-header bytes.
     */
    protected MessageToken(int mode, MessageProp prop, int sequenceNumber, boolean initiator, EncryptionKey key, byte[] checksum, byte[] tokenHeader, Krb5Context header) throws GSSException {
        this(mode, prop, sequenceNumber, initiator, key, header);
        this.checksum = checksum;
        this.tokenHeader = tokenHeader;
    }

    /**
     * The result is the token id, then the header's bytes, then the filler. parseToken reads this
     * layout back as two id bytes, two type bytes and the filler.
     */
    protected byte[] assembleHeader() throws GSSException {
        byte[] headerBytes = this.header.toByteArray();
        byte[] result = new byte[tokenId.length + headerBytes.length + filler.length];
        System.arraycopy(tokenId, 0, result, 0, tokenId.length);
        System.arraycopy(headerBytes, 0, result, tokenId.length, headerBytes.length);
        System.arraycopy(filler, 0, result, tokenId.length + headerBytes.length, filler.length);
        return result;
    }

    protected void writeHeader(ByteArrayOutputStream out) throws GSSException {
        // A null stream is rejected before any header bytes are built.
        if (out == null) {
            I18NException.throwIllegalArgumentException(messages[9]);
        }

        byte[] headerBytes = this.assembleHeader();
        out.write(headerBytes, 0, headerBytes.length);
    }

    /**
     * The first eight bytes are also kept whole as the header. The fields are then read in order:
     * the id, which must match tokenId or DEFECTIVE_TOKEN is thrown, then two type bytes, the
     * filler (skipped without being compared), eight sequence bytes, and the checksum. Whatever
     * follows becomes the data.
     */
    protected Krb5TokenParts parseToken(byte[] data) throws Exception {
        byte[] headerBytes = new byte[8];
        // The data must hold at least 16 bytes to get past the sequence-bytes copy. Otherwise
        // System.arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(data, 0, headerBytes, 0, 8);
        int pos = 0;
        byte[] idBytes = new byte[tokenId.length];

        System.arraycopy(data, pos, idBytes, 0, tokenId.length);
        if (!Arrays.equals(idBytes, tokenId)) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[6]);
        }

        pos += tokenId.length;
        byte[] typeBytes = new byte[2];
        System.arraycopy(data, pos, typeBytes, 0, 2);
        pos += 2;
        int type = Krb5Context.parseType(typeBytes);
        pos += filler.length;
        byte[] sequenceBytes = new byte[8];
        System.arraycopy(data, pos, sequenceBytes, 0, 8);
        pos += 8;
        // type 5 carries a 20-byte checksum, all others an 8-byte one
        int checksumLength = 0;
        if (type == 5) {
            checksumLength = 20;
        } else {
            checksumLength = 8;
        }

        // A type-2 token of 30 bytes passes this check (16 + 8 = 24, which is within 30) and
        // leaves 6 data bytes. A type-5 token needs at least 36 bytes.
        if (pos + checksumLength > data.length) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[7]);
        }

        byte[] checksum = new byte[checksumLength];
        System.arraycopy(data, pos, checksum, 0, checksumLength);
        pos += checksumLength;
        // The data is copied with copyOfRange. When the checksum ends the token, it is an empty
        // array.
        return new Krb5TokenParts(type, headerBytes, sequenceBytes, checksum, Arrays.copyOfRange(data, pos, data.length));
    }

    byte[] getChecksum() throws GSSException {
        if (this.mode != 3) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[8], new Integer[]{new Integer(this.mode)});
        }

        return this.checksum;
    }

    int getSequenceNumber() {
        return this.sequenceNumber;
    }

    MessageProp getMessageProp() {
        return this.messageProp;
    }

    byte[] getPayload() throws GSSException {
        if (this.mode != 3) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[0], new Integer[]{new Integer(this.mode)});
        }

        return this.tokenHeader;
    }

    int getHeaderType() throws GSSException {
        if (this.mode != 3) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[10], new Integer[]{new Integer(this.mode)});
        }

        return this.header.getType();
    }

    /**
     * Only works in mode 3, because it goes through getPayload.
     */
    byte[] encode() throws GSSException {
        return getPayload();
    }

    /** Checks that the data is the message this unwrapped token carries. */
    void process(byte[] data, int offset, int length) throws GSSException {
        // Compares the given slice byte for byte with the payload; any difference, including a
        // different length, throws BAD_MIC. An offset past the end of data makes copyOfRange
        // throw.
        if (!Arrays.equals(Arrays.copyOfRange(data, offset, offset + length), getPayload())) {
            throw new GSSException(GSSException.BAD_MIC);
        }
    }

    abstract byte[] wrap() throws GSSException;

    abstract BaseToken unwrap() throws GSSException;

    @Override
    BaseToken decode() throws GSSException {
        return unwrap();
    }

    /** One parse of a received token: the header's type, the header, sequence bytes and checksum, the rest. */
    static class Krb5TokenParts {

        private final int type;
        private final byte[] header;
        private final byte[] sequenceBytes;
        private final byte[] checksum;
        private final byte[] data;

        Krb5TokenParts(int type, byte[] header, byte[] sequenceBytes, byte[] checksum, byte[] data) {
            this.type = type;
            this.header = header;
            this.sequenceBytes = sequenceBytes;
            this.checksum = checksum;
            this.data = data;
        }

        int getType() {
            return type;
        }

        /** The header's sealing algorithm (Krb5Context): 7 RC4, 9 none. */
        int getSealAlgorithm() {
            // Reads byte index 3 of the eight-byte prefix as an unsigned value from 0 to 255.
            return header[3] & 0xFF;
        }

        byte[] getHeader() {
            return header;
        }

        byte[] getEncryptedSequenceNumber() {
            return sequenceBytes;
        }

        byte[] getChecksum() {
            return checksum;
        }

        byte[] getData() {
            return data;
        }
    }

    static {
        // Each string is turned into a message text by XOR-ing each char with a mask that cycles
        // every five positions. Each result is interned and stored at the same index in messages.
        String[] encoded = new String[]{
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[18];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int pos = 0;
            while (pos < chars.length) {
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 120;
                        break;
                    case 1:
                        mask = 1;
                        break;
                    case 2:
                        mask = 89;
                        break;
                    case 3:
                        mask = 21;
                        break;
                    default:
                        mask = 121;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
                pos++;
            }
            decoded[index] = new String(chars).intern();
        }

        messages = decoded;
        // The two-byte token id is written by assembleHeader and required by parseToken.
        tokenId = new byte[]{1, 1};
        // Four 0xFF bytes follow the header on output. parseToken skips over them by length.
        filler = new byte[]{-1, -1, -1, -1};
        debug = new Debug();
    }
}
