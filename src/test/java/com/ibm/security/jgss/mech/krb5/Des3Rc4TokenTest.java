/*
 * Checks the Kerberos GSS MIC tokens built for DES3 and RC4-HMAC keys. The DES3 cases build a
 * token with micToken, read it back through createToken or createStreamToken, and check its
 * sequence number and checksum. One of them takes the token's bytes apart to recompute the
 * checksum and decrypt the sequence field by hand. The RC4 case checks Krb5Checksum's
 * sequence-number encryption against an HMAC-MD5 and RC4 derivation done with the platform's Mac
 * and Cipher, and checks which calls end in FAILURE.
 */
package com.ibm.security.jgss.mech.krb5;

import static com.ibm.security.jgss.mech.krb5.AesTokenTest.MESSAGE;
import static com.ibm.security.jgss.mech.krb5.AesTokenTest.PROP;
import static com.ibm.security.jgss.mech.krb5.AesTokenTest.changed;
import static com.ibm.security.jgss.mech.krb5.AesTokenTest.key;
import static com.ibm.security.jgss.mech.krb5.ContextTokenTest.assertMajor;
import static com.ibm.security.jgss.mech.krb5.ContextTokenTest.concat;
import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Des3EType;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.kerby.kerberos.kerb.crypto.CheckSumHandler;
import org.ietf.jgss.GSSException;
import org.junit.jupiter.api.Test;

class Des3Rc4TokenTest {

    /**
     * Builds a MIC token over all of MESSAGE with sequence number 42 and returns its wrapped
     * bytes; the initiator flag chooses which side's direction bytes go into the sequence field.
     */
    static byte[] micToken(EncryptionKey key, boolean initiator) throws GSSException {
        return MessageToken.createToken(1, MESSAGE, 0, MESSAGE.length, PROP, 42, initiator, key).wrap();
    }

    @Test
    void micTokensForDes3Keys() throws Exception {
        EncryptionKey key = key(16);
        byte[] token = micToken(key, true);
        // The sender was the initiator, so the token is read with initiator false, as the acceptor
        // would read it.
        MessageToken received = (MessageToken) MessageToken.createToken(2, token, 0, token.length, PROP, 0, false,
                key).unwrap();
        received.process(MESSAGE, 0, MESSAGE.length);
        assertEquals(42, received.getSequenceNumber());
        // An altered message no longer matches the checksum carried in the token, so process fails
        // with BAD_MIC.
        assertMajor(GSSException.BAD_MIC, () -> received.process(changed(MESSAGE, 3), 0, MESSAGE.length));

        // The same bytes read from a stream must give the same sequence number as the array path.
        MessageToken streamed = (MessageToken) MessageToken.createStreamToken(2, new ByteArrayInputStream(token),
                PROP, 0, false, key).unwrap();
        streamed.process(MESSAGE, 0, MESSAGE.length);
        assertEquals(42, streamed.getSequenceNumber());
    }

    @Test
    void des3TokenLayoutSequenceAndDirection() throws Exception {
        EncryptionKey key = key(16);
        byte[] token = micToken(key, false);
        // The token's inner part, past its GSS framing: bytes 0 to 7 are the header, 8 to 15 the
        // encrypted sequence field, and 16 onward the checksum.
        byte[] inner = BaseToken.extractMechToken(token, 0, token.length);
        // TOK_ID 01 01, SGN_ALG 04 00, filler; HMAC-SHA1-DES3-KD of header and data, usage 23
        byte[] header = Arrays.copyOf(inner, 8);
        assertArrayEquals(HexFormat.of().parseHex("01010400ffffffff"), header);
        byte[] checksum = Arrays.copyOfRange(inner, 16, inner.length);
        assertArrayEquals(CheckSumHandler.getCheckSumHandler(12).checksumWithKey(concat(header, MESSAGE),
                key.getBytes(), 23), checksum);
        // the sequence number little-endian and the acceptor's direction bytes, DES3-CBC from the checksum
        assertArrayEquals(new byte[] {42, 0, 0, 0, -1, -1, -1, -1}, Des3EType.des3encrypt(
                Arrays.copyOfRange(inner, 8, 16), Arrays.copyOf(checksum, 8), key.getBytes(), 2));

        // Sent by the acceptor, the token is accepted on the initiator side and yields 42.
        MessageToken received = (MessageToken) MessageToken.createToken(2, token, 0, token.length, PROP, 0, true,
                key).unwrap();
        assertEquals(42, received.getSequenceNumber());
        // read as if the initiator had sent it, the direction bytes refuse it
        assertThrows(GSSException.class, () -> MessageToken.createToken(2, token, 0, token.length, PROP, 0, false,
                key).unwrap());
    }

    @Test
    void rc4SequenceNumbersAndWhatHiddenNamesStop() throws Exception {
        EncryptionKey key = key(23);
        byte[] checksum = {1, 2, 3, 4, 5, 6, 7, 8};
        // The sequence field is encrypted under the key and the 8-byte checksum from the
        // initiator's side. A Krb5Checksum built with false, the acceptor, decrypts 42 back, while
        // another initiator refuses the field with BAD_MIC because the direction bytes are its
        // own.
        byte[] sent = new Krb5Checksum(true, checksum, key).encryptSeqNumber(42);
        assertEquals(42, new Krb5Checksum(false, checksum, key).extractSeqNumber(sent));
        assertMajor(GSSException.BAD_MIC, () -> new Krb5Checksum(true, checksum, key).extractSeqNumber(sent));
        // RFC 4757: RC4 under HMAC-MD5(HMAC-MD5(K, 0), checksum) of the big-endian number and the direction
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(key.getBytes(), "HmacMD5"));
        // The first doFinal, the HMAC of four zero bytes, becomes the key of the second HMAC,
        // whose 16-byte result over the checksum is the RC4 key.
        mac.init(new SecretKeySpec(mac.doFinal(new byte[4]), "HmacMD5"));
        Cipher rc4 = Cipher.getInstance("ARCFOUR");
        rc4.init(Cipher.DECRYPT_MODE, new SecretKeySpec(mac.doFinal(checksum), "ARCFOUR"));
        // The decrypted 8 bytes are 42 as a big-endian int, then four zero bytes marking the
        // initiator.
        assertArrayEquals(new byte[] {0, 0, 0, 42, 0, 0, 0, 0}, rc4.doFinal(sent));

        // RC4-HMAC tokens are Krb5WrapToken3, whose digest and MAC names are hidden
        MessageToken rc4Token = MessageToken.createToken(1, MESSAGE, 0, MESSAGE.length, PROP, 42, true, key);
        assertInstanceOf(Krb5WrapToken3.class, rc4Token);
        // Building the token succeeds; only wrap fails, with the major code FAILURE.
        assertMajor(GSSException.FAILURE, rc4Token::wrap);
        // Reading a stream with the same key gives a Krb5StreamWrapToken2 even when there are no
        // bytes to read.
        assertInstanceOf(Krb5StreamWrapToken2.class, MessageToken.createStreamToken(2,
                new ByteArrayInputStream(new byte[0]), PROP, 0, false, key));
        // DES keys' sequence numbers: the cipher name is hidden
        assertMajor(GSSException.FAILURE, () -> new ChecksumHelper().encryptSeqNumber(42, true, new byte[8],
                new EncryptionKey(3, new byte[8])));
    }
}
