/*
 * Builds and parses RC4-HMAC style wrap tokens, working in one of three modes: 1 to wrap, 2 to
 * unwrap, 3 to hold the payload recovered by an unwrap. wrap lays out PREFIX, the header, an
 * 8-byte confounder, the data and a trailer byte, takes an 8-byte keyed checksum over that layout,
 * and encrypts the sequence number with a Krb5Checksum built from the checksum. It then optionally
 * encrypts everything after the first 12 bytes under a key derived from the session key.
 * unwrapToken reverses these steps, recomputes the checksum over the same layout and returns a new
 * mode-3 token carrying the data and the privacy flag.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSUtil;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.ArcFourHmac;
import com.ibm.security.krb5.internal.crypto.Confounder;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Krb5WrapToken3 extends MessageToken
{
    /**
     * Leads every checksum input in both wrap and unwrapToken, so it has to match on both peers.
     */
    private static final byte[] PREFIX;
    private static final byte TRAILER_BYTE = 1;
    private static final int VERSION = 1;
    private static final int CHECKSUM_LENGTH = 8;
    private static final String[] strings;
    /**
     * 0xF0 as a signed byte; deriveSealingKey XORs every session-key byte with it before deriving
     * the sealing key.
     */
    private static final byte XOR_MASK = -16;
    /**
     * Input bytes: plain data in mode 1, the raw token in mode 2, the recovered payload in mode 3.
     * The first constructor always sets offset to 0 when it copies.
     */
    private byte[] data;
    private int offset;
    private int length;
    /**
     * Set only in mode 3, as a second copy of the data range, so getPayload returns an array
     * separate from data.
     */
    private byte[] payload;
    private Debug debug;
    
    /**
     * A null array is refused with FAILURE. A range shorter than length, for example a 10-byte
     * array with offset 8 and length 5, is rejected because 10 - 8 = 2 < 5.
     */
    protected Krb5WrapToken3(final int mode, final byte[] data, final int offset, final int length, final MessageProp messageProp, final int seqNumber, final boolean initiator, final EncryptionKey encryptionKey, final Krb5Context krb5Context) throws GSSException {
        super(mode, messageProp, seqNumber, initiator, encryptionKey, krb5Context);
        this.debug = new Debug();
        if (data == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, Krb5WrapToken3.strings[7]);
        }
        try {
            // The caller's array is kept only when offset is 0 and length covers the whole array.
            // Any other valid range, for example offset 2 and length 5 in a 10-byte array, is
            // copied into a new 5-byte array so that later code can assume offset 0.
            if (offset != 0 || data.length - offset != length) {
                if (data.length - offset < length) {
                    I18NException.throwGSSException(GSSException.FAILURE, 0, Krb5WrapToken3.strings[8], new Integer[] { new Integer(data.length), new Integer(offset), new Integer(length) });
                }
                final byte[] copy = new byte[length];
                System.arraycopy(data, offset, copy, 0, length);
                this.data = copy;
                this.offset = 0;
            }
            else {
                this.data = data;
                this.offset = offset;
            }
            this.length = length;
            // Mode 3 is used by unwrapToken for the result token, whose getPayload hands out this
            // copy.
            if (mode == 3) {
                this.payload = new byte[this.length];
                System.arraycopy(this.data, this.offset, this.payload, 0, this.length);
            }
        }
        catch (GSSException ex) {
            throw ex;
        }
    }
    
    protected Krb5WrapToken3(final int mode, final MessageProp messageProp, final int seqNumber, final boolean initiator, final EncryptionKey encryptionKey, final Krb5Context krb5Context) throws GSSException {
        super(mode, messageProp, seqNumber, initiator, encryptionKey, krb5Context);
        this.debug = new Debug();
    }
    
    @Override
    byte[] getPayload() throws GSSException {
        if (this.mode == 3) {
            return this.payload;
        }
        I18NException.throwGSSException(GSSException.FAILURE, 0, Krb5WrapToken3.strings[6], new Integer[] { new Integer(this.mode) });
        return null;
    }
    
    @Override
    byte[] wrap() throws GSSException {
        try {
            // Wrapping needs mode 1; other modes report FAILURE with the mode number.
            if (this.mode != 1) {
                I18NException.throwGSSException(GSSException.FAILURE, 0, Krb5WrapToken3.strings[14], new Integer[] { new Integer(this.mode) });
                return null;
            }
        }
        catch (GSSException ex) {
            throw ex;
        }
        try {
            if (this.debug.on(6)) {
                this.debug.out(6, Krb5WrapToken3.strings[10] + this.length + Krb5WrapToken3.strings[15] + this.offset + Krb5WrapToken3.strings[11]);
                this.debug.out(6, this.data);
            }
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // The header comes from the parent; only byte 3 is overwritten here, and unwrapToken
            // reads that byte back as the seal algorithm.
            final byte[] header = this.assembleHeader();
            header[3] = (byte) (this.messageProp.getPrivacy() ? 7 : 9); // sealing: 7 RC4, 9 none, as unwrapToken reads it
            // prefix | header | 8-byte confounder | data | trailer byte
            final byte[] message = new byte[Krb5WrapToken3.PREFIX.length + header.length + 8 + this.data.length + 1];
            System.arraycopy(Krb5WrapToken3.PREFIX, 0, message, 0, Krb5WrapToken3.PREFIX.length);
            System.arraycopy(header, 0, message, Krb5WrapToken3.PREFIX.length, header.length);
            // A fresh 8-byte confounder goes in front of the data. unwrapToken later strips it by
            // skipping the first 8 decrypted bytes.
            System.arraycopy(Confounder.bytes(8), 0, message, Krb5WrapToken3.PREFIX.length + header.length, 8);
            System.arraycopy(this.data, this.offset, message, Krb5WrapToken3.PREFIX.length + header.length + 8, this.length);
            message[Krb5WrapToken3.PREFIX.length + header.length + 8 + this.length] = TRAILER_BYTE;
            // The checksum covers the plaintext layout, including PREFIX and header, and is taken
            // before any encryption.
            final byte[] checksum = this.computeHmac(this.encryptionKey, message);
            // The sequence number is encrypted with a Krb5Checksum built from this checksum, so it
            // can be computed only after the checksum.
            final byte[] encryptedSeqNumber = new Krb5Checksum(this.initiator, checksum, this.encryptionKey).encryptSeqNumber(this.sequenceNumber);
            byte[] encryptedData = null;
            // The sealing key is derived from the 4-byte big-endian plain sequence number unless
            // is2478Behavior is on, in which case it uses the encrypted sequence number.
            // unwrapToken makes the same choice, so both peers must agree on the setting.
            if (!GSSUtil.is2478Behavior()) {
                final byte[] seqNumberBytes = new byte[4];
                BaseToken.writeIntBE(this.sequenceNumber, seqNumberBytes);
                encryptedData = this.encryptPayload(this.encryptionKey, seqNumberBytes, message, this.messageProp.getPrivacy());
            }
            else {
                encryptedData = this.encryptPayload(this.encryptionKey, encryptedSeqNumber, message, this.messageProp.getPrivacy());
            }
            // encryptPayload drops the first 12 bytes of the message, leaving PREFIX.length +
            // header.length - 12 + 9 + data.length bytes. The check therefore passes only when
            // PREFIX and the header together take exactly 12 bytes; for 5 data bytes it expects
            // 14.
            final int expectedLength = 8 + this.data.length + 1;
            if (encryptedData.length != expectedLength) {
                I18NException.throwGSSException(GSSException.FAILURE, 0, Krb5WrapToken3.strings[13], new Integer[] { new Integer(encryptedData.length), new Integer(expectedLength) });
            }
            // Output order: header, encrypted sequence number, checksum, encrypted body. wrapToken
            // is given these bytes, and PREFIX is not written to the token.
            byteArrayOutputStream.write(header);
            byteArrayOutputStream.write(encryptedSeqNumber);
            byteArrayOutputStream.write(checksum);
            byteArrayOutputStream.write(encryptedData);
            return this.wrapToken(byteArrayOutputStream.toByteArray());
        }
        catch (GSSException ex5) {
            throw ex5;
        }
        catch (Exception ex6) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, Krb5WrapToken3.strings[12], new String[] { ex6.toString() });
            return null;
        }
    }
    
    @Override
    BaseToken unwrap() throws GSSException {
        try {
            // Unwrapping needs mode 2; other modes report FAILURE with the mode number.
            if (this.mode != 2) {
                I18NException.throwGSSException(GSSException.FAILURE, 0, Krb5WrapToken3.strings[17], new Integer[] { new Integer(this.mode) });
            }
        }
        catch (GSSException ex) {
            throw ex;
        }
        if (this.debug.on(10)) {
            this.debug.out(10, Krb5WrapToken3.strings[18] + this.length + Krb5WrapToken3.strings[19] + this.offset + Krb5WrapToken3.strings[16]);
            this.debug.out(10, this.data);
        }
        // extractMechToken pulls the mechanism token from the stored range, and unwrapToken does
        // the rest, so the stream subclass reuses the same decoding.
        return this.unwrapToken(this.extractMechToken(this.data, this.offset, this.length));
    }
    
    protected BaseToken unwrapToken(final byte[] tokenBytes) throws GSSException {
        try {
            final Krb5TokenParts parse = this.parseToken(tokenBytes);
            // The sequence number has to be recovered first, because when is2478Behavior is off
            // the sealing key is derived from its big-endian bytes.
            final int seqNumber = new Krb5Checksum(this.initiator, parse.getChecksum(), this.encryptionKey).extractSeqNumber(parse.getEncryptedSequenceNumber());
            byte[] decrypted = null;
            boolean privacy = true;
            final int sealAlg = parse.getSealAlgorithm();
            // Seal algorithm 7 means the body was encrypted, 9 means it was sent in the clear; any
            // other value is reported as BAD_QOP with the value as argument.
            if (sealAlg == 7) {
                privacy = true;
                if (!GSSUtil.is2478Behavior()) {
                    final byte[] seqNumberBytes = new byte[4];
                    BaseToken.writeIntBE(seqNumber, seqNumberBytes);
                    decrypted = this.decryptPayload(this.encryptionKey, seqNumberBytes, parse.getData());
                }
                else {
                    decrypted = this.decryptPayload(this.encryptionKey, parse.getEncryptedSequenceNumber(), parse.getData());
                }
            }
            else if (sealAlg == 9) {
                // Unsealed data is not run through decryptPayload, so its 9-byte minimum is not
                // checked here. A shorter body makes the payload array size negative, and that
                // exception ends up in the generic FAILURE handler.
                decrypted = parse.getData();
                privacy = false;
            }
            else {
                I18NException.throwGSSException(GSSException.BAD_QOP, 0, Krb5WrapToken3.strings[0], new Integer[] { new Integer(sealAlg) });
            }
            // strip the 8-byte confounder and the trailer byte
            final byte[] payloadData = new byte[decrypted.length - 8 - 1];
            System.arraycopy(decrypted, 8, payloadData, 0, payloadData.length);
            final byte[] tokenHeader = parse.getHeader();
            // Rebuilds the layout wrap checksummed, PREFIX then header then confounder, data and
            // trailer, using the header bytes as received. A change to any of them, including the
            // seal algorithm byte, changes the checksum.
            final byte[] hmacInput = new byte[Krb5WrapToken3.PREFIX.length + tokenHeader.length + decrypted.length];
            System.arraycopy(Krb5WrapToken3.PREFIX, 0, hmacInput, 0, Krb5WrapToken3.PREFIX.length);
            System.arraycopy(tokenHeader, 0, hmacInput, Krb5WrapToken3.PREFIX.length, tokenHeader.length);
            System.arraycopy(decrypted, 0, hmacInput, Krb5WrapToken3.PREFIX.length + tokenHeader.length, decrypted.length);
            final byte[] checksum = this.computeHmac(this.encryptionKey, hmacInput);
            // A mismatch with the received 8-byte checksum is reported as BAD_MIC, and nothing is
            // returned.
            if (!Arrays.equals(checksum, parse.getChecksum())) {
                I18NException.throwGSSException(GSSException.BAD_MIC, 0, Krb5WrapToken3.strings[2]);
            }
            final MessageProp messageProp = new MessageProp(false);
            messageProp.setPrivacy(privacy);
            // The result token is built in mode 3 from the payload alone, with offset 0 and the
            // recovered sequence number. Its context argument comes from chooseHeader, given the
            // parsed token type.
            return new Krb5WrapToken3(3, payloadData, 0, payloadData.length, messageProp, seqNumber, this.initiator, this.encryptionKey, this.chooseHeader(parse.getType(), this.encryptionKey));
        }
        catch (GSSException ex3) {
            throw ex3;
        }
        catch (Exception ex4) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, Krb5WrapToken3.strings[1], new String[] { ex4.toString() });
            return null;
        }
    }
    
    private byte[] encryptPayload(final EncryptionKey encryptionKey, final byte[] keyInput, final byte[] message, final boolean privacy) throws Exception {
        // The first 12 bytes, which wrap fills with PREFIX and the header, are left out of the
        // body. When privacy is off, the body is returned unencrypted.
        final byte[] body = new byte[message.length - 12];
        try {
            System.arraycopy(message, 12, body, 0, body.length);
            if (!privacy) {
                return body;
            }
        }
        catch (Exception ex) {
            throw ex;
        }
        // The derived key depends on the per-message key input, so each sequence number yields a
        // different sealing key.
        final byte[] derivedKey = this.deriveSealingKey(encryptionKey, keyInput);
        return ArcFourHmac.crypt(derivedKey, body, 0, body.length, true);
    }
    
    private byte[] decryptPayload(final EncryptionKey encryptionKey, final byte[] keyInput, final byte[] data) throws Exception {
        final byte[] derivedKey = this.deriveSealingKey(encryptionKey, keyInput);
        final byte[] result = ArcFourHmac.crypt(derivedKey, data, 0, data.length, false);
        // 9 bytes is the 8-byte confounder plus the trailer byte, the least that unwrapToken can
        // strip.
        final int minLength = 9;
        try {
            if (result.length < minLength) {
                I18NException.throwGSSException(GSSException.FAILURE, 0, Krb5WrapToken3.strings[9], new Integer[] { new Integer(result.length), new Integer(minLength) });
            }
        }
        catch (Exception ex) {
            throw ex;
        }
        return result;
    }
    
    private byte[] deriveSealingKey(final EncryptionKey encryptionKey, final byte[] keyInput) throws Exception {
        // The original key object is not changed; the masked bytes go into a new EncryptionKey
        // with the same key type and version number.
        final byte[] bytes = encryptionKey.getBytes();
        final byte[] maskedBytes = new byte[bytes.length];
        try {
            // every key byte is XORed with 0xF0
            for (int i = 0; i < bytes.length; ++i) {
                // Example: key byte 0x3C becomes 0x3C ^ 0xF0 = 0xCC. The & 0xFF does not change
                // the low 8 bits that the byte cast keeps.
                maskedBytes[i] = (byte)((bytes[i] ^ XOR_MASK) & 0xFF);
            }
        }
        catch (Exception ex) {
            throw ex;
        }
        final EncryptionKey maskedKey = new EncryptionKey(maskedBytes, encryptionKey.getKeyType(), encryptionKey.getKeyVersionNumber());
        // Krb5Cipher turns the masked key and the key input into the key bytes passed to
        // ArcFourHmac.crypt.
        return new Krb5Cipher(maskedKey, keyInput, 0).getKey();
    }
    
    private byte[] computeHmac(final EncryptionKey encryptionKey, final byte[] data) throws Exception {
        // The data is hashed with the digest algorithm named by strings[5], and only this digest
        // enters the keyed step.
        final byte[] digest = MessageDigest.getInstance(Krb5WrapToken3.strings[5]).digest(data);
        final Mac instance = Mac.getInstance(Krb5WrapToken3.strings[3]);
        // The inner ArcFourHmac.hmac call combines the session key with ArcFourHmac.SIGNATURE_KEY.
        // Its result, with the digest, goes to a second call under the same Mac instance, named by
        // strings[3].
        final byte[] hmac = ArcFourHmac.hmac(instance, ArcFourHmac.hmac(instance, encryptionKey.getBytes(), ArcFourHmac.SIGNATURE_KEY), digest);
        // Only the first 8 bytes are kept; for example a 16-byte result is cut to its first 8.
        if (hmac.length > CHECKSUM_LENGTH) {
            final byte[] truncated = new byte[CHECKSUM_LENGTH];
            System.arraycopy(hmac, 0, truncated, 0, CHECKSUM_LENGTH);
            return truncated;
        }
        try {
            // A result shorter than 8 bytes is reported as FAILURE with the actual and expected
            // lengths.
            if (hmac.length != CHECKSUM_LENGTH) {
                I18NException.throwGSSException(GSSException.FAILURE, 0, Krb5WrapToken3.strings[4], new Integer[] { new Integer(hmac.length), new Integer(CHECKSUM_LENGTH) });
            }
        }
        catch (Exception ex) {
            throw ex;
        }
        return hmac;
    }
    
    static {
        // decodes the obfuscated message strings
        final String[] decoded = new String[20];
        // As in the stream subclass, next starts at -1, so the default branch writes slot 0. Each
        // state n from 0 to 17 then writes slot n + 1 and moves to n + 1, and state 18 writes slot
        // 19 and leaves the loop, which fills all 20 slots in order.
        int index = 0;
        String s = "";
        byte next = -1;
        while (true) {
            final byte current = next;
            final char[] charArray = s.toCharArray();
            for (int length = charArray.length, i = 0; i < length; ++i) {
                final int key;
                switch (i % 5) {
                    case 0:
                        key = 92;
                        break;
                    case 1:
                        key = 101;
                        break;
                    case 2:
                        key = 16;
                        break;
                    case 3:
                        key = 7;
                        break;
                    default:
                        key = 84;
                        break;
                }
                charArray[i] ^= (char) key;
            }
            switch (current) {
                case 0: {
                    decoded[index] = new String(charArray).intern();
                    index = 2;
                    s = "";
                    next = 1;
                    continue;
                }
                case 1: {
                    decoded[index] = new String(charArray).intern();
                    index = 3;
                    s = "";
                    next = 2;
                    continue;
                }
                case 2: {
                    decoded[index] = new String(charArray).intern();
                    index = 4;
                    s = "";
                    next = 3;
                    continue;
                }
                case 3: {
                    decoded[index] = new String(charArray).intern();
                    index = 5;
                    s = "";
                    next = 4;
                    continue;
                }
                case 4: {
                    decoded[index] = new String(charArray).intern();
                    index = 6;
                    s = "";
                    next = 5;
                    continue;
                }
                case 5: {
                    decoded[index] = new String(charArray).intern();
                    index = 7;
                    s = "";
                    next = 6;
                    continue;
                }
                case 6: {
                    decoded[index] = new String(charArray).intern();
                    index = 8;
                    s = "";
                    next = 7;
                    continue;
                }
                case 7: {
                    decoded[index] = new String(charArray).intern();
                    index = 9;
                    s = "";
                    next = 8;
                    continue;
                }
                case 8: {
                    decoded[index] = new String(charArray).intern();
                    index = 10;
                    s = "";
                    next = 9;
                    continue;
                }
                case 9: {
                    decoded[index] = new String(charArray).intern();
                    index = 11;
                    s = "";
                    next = 10;
                    continue;
                }
                case 10: {
                    decoded[index] = new String(charArray).intern();
                    index = 12;
                    s = "";
                    next = 11;
                    continue;
                }
                case 11: {
                    decoded[index] = new String(charArray).intern();
                    index = 13;
                    s = "";
                    next = 12;
                    continue;
                }
                case 12: {
                    decoded[index] = new String(charArray).intern();
                    index = 14;
                    s = "";
                    next = 13;
                    continue;
                }
                case 13: {
                    decoded[index] = new String(charArray).intern();
                    index = 15;
                    s = "";
                    next = 14;
                    continue;
                }
                case 14: {
                    decoded[index] = new String(charArray).intern();
                    index = 16;
                    s = "";
                    next = 15;
                    continue;
                }
                case 15: {
                    decoded[index] = new String(charArray).intern();
                    index = 17;
                    s = "";
                    next = 16;
                    continue;
                }
                case 16: {
                    decoded[index] = new String(charArray).intern();
                    index = 18;
                    s = "";
                    next = 17;
                    continue;
                }
                case 17: {
                    decoded[index] = new String(charArray).intern();
                    index = 19;
                    s = "";
                    next = 18;
                    continue;
                }
                case 18: {
                    decoded[index] = new String(charArray).intern();
                    break;
                }
                default: {
                    decoded[index] = new String(charArray).intern();
                    index = 1;
                    s = "";
                    next = 0;
                    continue;
                }
            }
            break;
        }
        strings = decoded;
        // Set after the strings and used only for checksum input and layout sizing. Its length,
        // together with the header's, has to add up to the 12 bytes that encryptPayload removes.
        PREFIX = ArcFourHmac.intToBytes(13);
    }
}
