/*
 * Builds and checks Kerberos GSS wrap tokens over a message buffer, with the mode fixed at
 * construction and each operation rejecting the wrong mode. In mode 1, wrap writes a header, an
 * encrypted sequence number and a checksum over header plus data, then frames the result. In mode
 * 2, unwrap parses received bytes and returns a new mode 3 token that carries the parsed checksum
 * and header. The caller passes the plaintext of that mode 3 token to process, which recomputes
 * the checksum and compares it, and encode returns the bytes saved for that token.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 *
 * Wrap and unwrap a Krb5 GSS-API message buffer.
 *
 */
class Krb5WrapToken
        extends MessageToken {

    /**
     * After setData this is either the caller's own array, when offset is 0 and length spans it,
     * or a private copy, so offset is always 0.
     */
    private byte[] data; // data to wrap or unwrap
    private int offset; // offset within data where the data begins
    private int length; // length of the data
    /**
     * Separate copy of the data, filled only for mode 3 tokens and returned by encode.
     */
    private byte[] payload; // for encode()
    private Debug debug = new Debug();
    private static final String[] messages2;

    static {
        // message texts are stored encoded and decoded once here
        String[] encoded = new String[]{
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", ""
        };
        messages2 = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            messages2[i] = decode(encoded[i]);
        }
    }

    /**
     * Builds each message by XORing every character with one of five fixed values chosen by its
     * index modulo 5, then interns the result.
     */
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 80;
                    break;
                case 1:
                    key = 96;
                    break;
                case 2:
                    key = 17;
                    break;
                case 3:
                    key = 104;
                    break;
                default:
                    key = 34;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Creates a MessageToken from the mechanism-specific token passed from the
     * application
     */
    protected Krb5WrapToken(
            int mode,
            byte[] buffer,
            int offset,
            int length,
            MessageProp msgProp,
            int sequenceNumber,
            boolean initiator,
            EncryptionKey key,
            Krb5Context ctx)
            throws GSSException {

        super(mode, msgProp, sequenceNumber, initiator, key, ctx);

        setData(buffer, offset, length);
    }

    /** Creates a MessageToken without a data buffer */
    protected Krb5WrapToken(
            int mode,
            MessageProp msgProp,
            int sequenceNumber,
            boolean initiator,
            EncryptionKey key,
            Krb5Context ctx)
            throws GSSException {

        super(mode, msgProp, sequenceNumber, initiator, key, ctx);
    }

    /**
     * Used by unwrapToken to build the mode 3 result; the checksum and header go to the superclass
     * so process can later verify against them.
     */
    private Krb5WrapToken(
            int mode,
            byte[] buffer,
            int offset,
            int length,
            MessageProp msgProp,
            int sequenceNumber,
            boolean initiator,
            EncryptionKey key,
            byte[] checksum,
            byte[] tokenHeader,
            Krb5Context ctx)
            throws GSSException {

        super(mode, msgProp, sequenceNumber, initiator, key, checksum, tokenHeader, ctx);

        setData(buffer, offset, length);
    }

    private void setData(byte[] buffer, int offset, int length)
            throws GSSException {

        if (buffer == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages2[4]);
        }

        // Example: with a buffer of length 10, offset 0 and length 10, the array is kept without
        // copying; offset 2 and length 5 copies 5 bytes starting at index 2; offset 2 and length 9
        // leaves only 8 bytes, so FAILURE is raised with 10, 2 and 9.
        if (offset == 0 && buffer.length - offset == length) {
            data = buffer;
            this.offset = 0;
        } else {
            if (buffer.length - offset < length) {
                I18NException.throwGSSException(GSSException.FAILURE, 0, messages2[5],
                        new Integer[]{new Integer(buffer.length),
                                new Integer(offset),
                                new Integer(length)});
            }

            data = new byte[length];
            System.arraycopy(buffer, offset, data, 0, length);
            this.offset = 0;
        }
        this.length = length;

        // A mode 3 token keeps its own copy, so the bytes encode returns are not the data array
        // itself.
        if (mode == 3) {
            payload = new byte[this.length]; // save for encode
            System.arraycopy(data, this.offset, payload, 0, this.length);
        }
    }

    /** Builds the wrap token for the data */
    @Override
    byte[] wrap()
            throws GSSException {

        // Only mode 1 may wrap; any other mode gives UNAVAILABLE.
        if (mode != 1) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages2[12],
                    new Integer[]{new Integer(mode)});
        }

        try {
            if (debug.on(6)) {
                debug.out(6, messages2[11]
                        + length + messages2[13] + offset
                        + messages2[9]);
                debug.out(6, data);
            }


            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            // The header is written first and also fed into the checksum, so the checksum covers
            // both the header and the data.
            byte[] header = assembleHeader();
            bos.write(header);

            int keyUsage = SeqNumGenerator.keyUsage();
            Krb5Checksum2 kc = new Krb5Checksum2(header, data, encryptionKey,
                    keyUsage, true);

            byte[] checksum = kc.getChecksum();

            ChecksumHelper helper = new ChecksumHelper();
            // The checksum is passed in when the sequence number is encrypted, so it must be
            // computed before this step; unwrapToken passes the parsed checksum in the same way to
            // decrypt the number.
            byte[] toWrite = helper.encryptSeqNumber(sequenceNumber,
                    initiator, checksum, encryptionKey);

            bos.write(toWrite);

            // The body is the header, then the encrypted sequence number, then the checksum;
            // wrapToken frames that body as the final token.
            bos.write(checksum);


            return wrapToken(bos.toByteArray());
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages2[10],
                    new String[]{e.toString()});
            return null;
        }
    }

    /**
     * Processes unwrap token emitted by peer's wrap() method and return a new
     * Krb5WrapToken to supplying the wrapped data
     */
    @Override
    BaseToken unwrap()
            throws GSSException {

        if (mode != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages2[0],
                    new Integer[]{new Integer(mode)});
        }

        if (debug.on(10)) {
            debug.out(10, messages2[1]
                    + length + messages2[2] + offset
                    + messages2[3]);
            debug.out(10, data);
        }

        // Takes the mechanism token out of the bytes held from the constructor and parses it.
        return unwrapToken(extractMechToken(data, offset, length));
    }

    protected BaseToken unwrapToken(byte[] tokenBytes)
            throws GSSException {

        try {
            Krb5TokenParts tp = parseToken(tokenBytes);

            int headerType = tp.getType();

            // Only header types 2 and 5 are accepted; any other type raises BAD_QOP with the type
            // as the argument.
            if (headerType != 2 && headerType != 5) {
                I18NException.throwGSSException(GSSException.BAD_QOP, 0,
                        messages2[14],
                        new Integer[]{new Integer(headerType)});
            }

            ChecksumHelper helper = new ChecksumHelper();
            // Recovers the sender's sequence number, using the direction flag and the token's own
            // checksum as wrap did.
            int seqNumber = helper.decryptSeqNumber(tp.getEncryptedSequenceNumber(),
                    initiator, tp.getChecksum(), encryptionKey);

            MessageProp msgProp = new MessageProp(false);

            // Building the result in mode 3 makes setData save tokenBytes as its payload, and its
            // context comes from chooseHeader for this header type and key.
            return (new Krb5WrapToken(3,
                    tokenBytes, 0, tokenBytes.length, msgProp, seqNumber, initiator,
                    encryptionKey, tp.getChecksum(), tp.getHeader(),
                    chooseHeader(headerType, encryptionKey)));
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages2[15],
                    new String[]{e.toString()});
            return null;
        }
    }

    /**
     * Verifies checksum of plaintext embedded in this Krb5WrapToken
     */
    @Override
    void process(byte[] dataBytes, int start, int len)
            throws GSSException {

        if (mode != 3) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages2[7],
                    new Integer[]{new Integer(mode)});
        }

        // Copies exactly dataBytes from start through start plus len, so the checksum input is
        // only the plaintext range.
        byte[] dataToVerify = new byte[len];
        System.arraycopy(dataBytes, start, dataToVerify, 0, len);

        // Rebuilds the checksum over the saved token header and the plaintext with the same key
        // usage and flag that wrap uses, so a match shows that neither the header nor the data
        // changed.
        Krb5Checksum2 kc2 = new Krb5Checksum2(tokenHeader,
                dataToVerify, encryptionKey,
                SeqNumGenerator.keyUsage(),
                true);

        kc2 = kc2.compute();

        boolean verifyOK = kc2.verify(checksum);


        // A mismatch raises BAD_MIC.
        if (!verifyOK) {
            I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages2[6]);
        }
    }

    /**
     * Emit token data in GSS-format
     */
    @Override
    byte[] encode()
            throws GSSException {

        // Only a mode 3 token has a payload; any other mode gives UNAVAILABLE.
        if (mode == 3) {

            return payload;
        }

        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages2[8],
                new Integer[]{new Integer(mode)});

        return null;  // not reached
    }

}
