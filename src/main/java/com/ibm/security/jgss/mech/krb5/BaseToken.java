/*
 * Base class for Kerberos GSS-API tokens. Subclasses supply encode and decode, and this class
 * supplies the shared static helpers. Those helpers wrap an inner mechanism token in the generic
 * token header, and unwrap it again from a byte range or a stream once its OID is confirmed to be
 * the Kerberos mechanism. They also convert ints to and from little-endian and big-endian bytes
 * and build DES or AES secret keys. Error text and key algorithm names are read from the messages
 * table, which the static initializer fills once when the class loads.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.crypto.provider.AESKeySpec;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

abstract class BaseToken {
    abstract byte[] encode() throws GSSException;

    abstract BaseToken decode() throws GSSException;

    /**
     * Puts the Kerberos mechanism OID in front of the given inner token and returns the ASN.1
     * encoding of the whole generic token.
     */
    byte[] wrapToken(byte[] mechToken) throws GSSException {

        TokenHeader header = new TokenHeader(GSSManagerImpl.MECH_TYPE_KRB5, mechToken);
        return header.asn1Encode();
    }

    /**
     * Copies length bytes starting at position, parses them as a generic token header and returns
     * the inner token only when the OID matches the Kerberos mechanism. A wrong OID is reported as
     * DEFECTIVE_TOKEN. Any other exception, such as a position plus length past the end of the
     * buffer, becomes FAILURE.
     */
    static byte[] extractMechToken(byte[] buffer, int position, int length) throws GSSException {
        try {
            byte[] mechTok = new byte[length];
            System.arraycopy(buffer, position, mechTok, 0, length);
            TokenHeader header = new TokenHeader(mechTok, true);
            Oid mech = header.getMechanism();
            if (!mech.equals(GSSManagerImpl.MECH_TYPE_KRB5)) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[7], new String[]{mech.toString(), GSSManagerImpl.MECH_TYPE_KRB5.toString()});
            }
            return header.getMechToken();
        } catch (GSSException ge) {
            throw ge;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[6], new String[]{e.toString()});
            // Java needs a return value here because the helper call is not a throw statement.
            return null;
        }
    }

    /**
     * Reads a generic token from an InputStream.
     * Once the mech type has been validated returns
     * the mech token embedded in it.
     *
     * @param is is the stream containing the Mech Type and Mech Token.
     */
    static byte[] readMechToken(InputStream is) throws GSSException {

        try {
            // The header parser reads from the stream, so the stream is positioned after the
            // header when this returns.
            TokenHeader hdr = new TokenHeader(is, true);
            // Validate Mechanism OID
            Oid mech = hdr.getMechanism();
            if (!mech.equals(GSSManagerImpl.MECH_TYPE_KRB5)) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[1], new String[]{mech.toString(), GSSManagerImpl.MECH_TYPE_KRB5.toString()});

            }

            return hdr.getMechToken();
        } catch (GSSException ge) {
            throw ge;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0], new String[]{e.toString()});
            return null;
        }
    }

    static final byte ZERO_BYTE = 0;

    static final byte FF_BYTE = (byte) 255;

    static final byte[] FF_PAIR = new byte[]{FF_BYTE, FF_BYTE};

    /**
     * Values tested against a token's identifier field to pick the cipher family.
     */
    static final int TOKEN_ID_NONE = 0;

    static final int TOKEN_ID_DES = 2;

    static final int TOKEN_ID_RC4 = 4;

    static final int TOKEN_ID_AES = 6;

    protected static byte[] FLAG_ONE = new byte[]{(byte) 1};

    protected static byte[] FLAG_TWO = new byte[]{(byte) 2};

    protected static byte[] FLAG_FOUR = new byte[]{(byte) 4};

    static final int MSG_TYPE_INITIAL = 1;

    static final int MSG_TYPE_ACCEPT = 2;

    static final int MSG_TYPE_MIC = 3;

    static final int CHECKSUM_LEN = 8;

    static final int SEQ_LEN = 8;

    static final int KEY_LEN = 8;

    static final int BLOCK_LEN = 16;

    /**
     * Writes the low len bytes of i, least significant first. A len above 4 or below 0 is treated
     * as 4, and a len of 0 returns null. For example, 0x12345678 with len 2 gives {0x78, 0x56}.
     */
    static byte[] intToLeBytes(int i, int len) {
        if (len > 4 || len < 0) len = 4;
        if (len == 0) return null;
        byte[] b = new byte[len];
        for (int ii = 0; ii < len; ++ii) {
            b[ii] = (byte) (i & 0xFF);
            i = i >>> 8;
        }
        return b;
    }

    static byte[] intToLeBytes4(int i) {
        return intToLeBytes(i, 4);
    }

    /**
     * Writes all four bytes of i little-endian into buf at offset through offset+3. The caller
     * must provide that room.
     */
    static void writeIntLE(int i, byte[] buf, int offset) {
        for (int ii = 0; ii < 4; ii++) {
            buf[ii + offset] = (byte) (i & 0xFF);
            i = i >>> 8;
        }
    }

    /**
     * Reads exactly b[0..3] as a little-endian int, so b needs at least four bytes. For example,
     * {0x78, 0x56, 0x34, 0x12} gives 0x12345678.
     */
    static int leBytesToInt(byte[] b) {
        int i = 0;
        for (int ii = 4; --ii >= 0; ) {
            i = i << 8 | (b[ii] & 0xFF);
        }
        return i;
    }

    /**
     * Reads the first len bytes of buf as a little-endian int, with len capped at 4. A len of zero
     * or less yields 0. For example, {0x78, 0x56, 0x34} with len 2 gives 0x5678.
     */
    static int readIntLE(byte[] buf, int len) {

        int i = 0;
        if (len > 4) len = 4;
        else if (len < 0) return 0;

        // The loop counts down from the highest-index byte, so it is shifted in first and ends up
        // most significant.
        while (--len >= 0) {
            i = i << 8 | (buf[len] & 0xFF);
        }
        return i;
    }

    protected static final int ERR_CODE_BAD_TOKEN = 15;

    protected static final int ERR_CODE_NONE = 0;

    protected static final int ERR_CODE_UNSUPPORTED = 13;

    /**
     * ERR_CODE_NONE, ERR_CODE_OK and ERR_CODE_GENERIC all equal 0, so a caller cannot tell them
     * apart by value.
     */
    protected static final int ERR_CODE_OK = 0;

    protected static final int ERR_CODE_GENERIC = 0;

    protected static final int ERR_CODE_KEY = 22;

    protected static final int ERR_CODE_MIC = 23;

    protected static final int ERR_CODE_DECRYPT = 24;

    protected static final int ERR_CODE_ENCRYPT = 25;

    protected static Debug debug = new Debug();

    /**
     * Per-instance key, which starts null. Nothing in this class assigns it.
     */
    protected EncryptionKey sessionKey = null;

    /**
     * Builds a DES SecretKey through the factory algorithm named in messages[2]. DESKeySpec uses
     * the first 8 bytes and rejects shorter arrays, and that rejection, like any other failure,
     * surfaces as GSSException.FAILURE.
     */
    static SecretKey makeDesKey(byte[] keyBytes) throws GSSException {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(messages[2]);
            KeySpec keySpec = new DESKeySpec(keyBytes);
            return factory.generateSecret(keySpec);
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[3], new String[]{e.toString()});
            return null;
        }
    }

    /**
     * Builds an AES SecretKey through the factory algorithm named in messages[5] and the
     * provider's AESKeySpec. Any exception is reported as GSSException.FAILURE.
     */
    static SecretKey makeAesKey(byte[] keyBytes) throws GSSException {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(messages[5]);
            KeySpec keySpec = new AESKeySpec(keyBytes);
            return factory.generateSecret(keySpec);
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[4], new String[]{e.toString()});
            return null;
        }
    }

    /**
     * Writes val big-endian into outBuf[0..3], leaving any later bytes alone. For example,
     * 0x01020304 gives {1, 2, 3, 4}. A null or shorter-than-4 buffer is handed to the
     * argument-error helper.
     */
    static void writeIntBE(int val, byte[] outBuf) {
        if (outBuf == null)
            I18NException.throwIllegalArgumentException(messages[11]);
        if (outBuf.length < 4)
            I18NException.throwIllegalArgumentException(messages[10], new Integer[]{new Integer(4)});
        outBuf[0] = (byte) ((val >>> 24) & 0XFF);
        outBuf[1] = (byte) ((val >>> 16) & 0XFF);
        outBuf[2] = (byte) ((val >>> 8) & 0XFF);
        outBuf[3] = (byte) ((val >>> 0) & 0XFF);
    }

    /**
     * Reads buffer[0..3] as a big-endian int, the inverse of writeIntBE. Masking each byte with
     * 0xFF stops sign extension from spreading a negative byte into the upper bits.
     */
    static int readIntBE(byte[] buffer) {
        int result = 0;
        if (buffer == null)
            I18NException.throwIllegalArgumentException(messages[9]);
        if (buffer.length < 4)
            I18NException.throwIllegalArgumentException(messages[8], new Integer[]{new Integer(4)});
        result |= (buffer[0] & 0XFF) << 24;
        result |= (buffer[1] & 0XFF) << 16;
        result |= (buffer[2] & 0XFF) << 8;
        result |= (buffer[3] & 0XFF) << 0;
        return result;
    }

    /*
     * The messages.
     */

    private static final String[] messages = new String[12];

    static {

        // Each pass decodes accum, stores it in the slot given by state and advances state. Twelve
        // passes fill messages[0] through messages[11].
        int state = -1;
        String accum = "";
        char[] temp = null;
        int len = 0;
        int i = 0;
        boolean quit = false;

        while (!quit) {
            // Decode the current entry before storing it
            temp = accum.toCharArray();
            len = temp.length;
            // Each char is XORed with one of five values, picked by its index modulo 5, so the
            // pattern repeats every five characters.
            for (i = 0; i < len; i++) {
                switch (i % 5) {
                    case 0:
                        temp[i] = (char) (temp[i] ^ (char) (62));
                        break;
                    case 1:
                        temp[i] = (char) (temp[i] ^ (char) (59));
                        break;
                    case 2:
                        temp[i] = (char) (temp[i] ^ (char) (68));
                        break;
                    case 3:
                        temp[i] = (char) (temp[i] ^ (char) (126));
                        break;
                    default:
                        temp[i] = (char) (temp[i] ^ (char) (40));
                }
            }
            // Interning lets equal decoded strings share one instance.
            accum = new String(temp).intern();

            switch (state) {

                case -1:
                    messages[0] = accum;

                    accum = "";
                    state = 0;
                    break;

                case 0:
                    messages[1] = accum;

                    accum = "";
                    state = 1;
                    break;

                case 1:
                    messages[2] = accum;

                    accum = "";
                    state = 2;
                    break;

                case 2:
                    messages[3] = accum;

                    accum = "";
                    state = 3;
                    break;

                case 3:
                    messages[4] = accum;

                    accum = "";
                    state = 4;
                    break;

                case 4:
                    messages[5] = accum;

                    accum = "";
                    state = 5;
                    break;

                case 5:
                    messages[6] = accum;

                    accum = "";
                    state = 6;
                    break;

                case 6:
                    messages[7] = accum;

                    accum = "";
                    state = 7;
                    break;

                case 7:
                    messages[8] = accum;

                    accum = "";
                    state = 8;
                    break;

                case 8:
                    messages[9] = accum;

                    accum = "";
                    state = 9;
                    break;

                case 9:
                    messages[10] = accum;

                    accum = "";
                    state = 10;
                    break;

                // After the last slot is filled, state becomes 11 and control falls into default,
                // which sets quit and ends the loop.
                case 10:
                    messages[11] = accum;

                    state = 11;
                    // fall through

                default:
                    quit = true;
                    break;

                case 11:

            }

        }

    } /* End static initializer */

}
