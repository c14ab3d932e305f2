/*
 * Tests per-message tokens made with AES session keys. Tokens are round-tripped between the two
 * sides, and their bytes are checked against checksums computed independently with Kerby's
 * CheckSumHandler. Each check builds a token of type 1 and calls wrap(), then builds a type 2
 * token from those bytes and calls unwrap() or verify(). Keys come from a fixed password and salt,
 * so the output repeats between runs. The tests expect altered data, a changed token byte or a
 * token read as from the wrong side to be rejected, and a triple-DES key to give BAD_QOP.
 */
package com.ibm.security.jgss.mech.krb5;

import static com.ibm.security.jgss.mech.krb5.ContextTokenTest.assertMajor;
import static com.ibm.security.jgss.mech.krb5.ContextTokenTest.concat;
import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HexFormat;

import org.apache.kerby.kerberos.kerb.crypto.CheckSumHandler;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.jupiter.api.Test;

class AesTokenTest {

    static final byte[] MESSAGE = "a message for the peer".getBytes();
    static final MessageProp PROP = new MessageProp(0, false);

    /**
     * The same password and salt on each call, so two keys of one etype are equal, as sender and
     * receiver need.
     */
    static EncryptionKey key(int etype) throws KrbException {
        return EncryptionKey.acquireSecretKey("session".toCharArray(), "EXAMPLE.COMalice", etype, null);
    }

    static byte[] changed(byte[] bytes, int index) {
        byte[] copy = bytes.clone();
        // Flips the low bit of one byte in a copy. The input array is left unchanged.
        copy[index] ^= 1;
        return copy;
    }

    static byte[] mic(EncryptionKey key, boolean initiator) throws GSSException {
        // Type 1 builds a token to send over MESSAGE with sequence number 42. The initiator flag
        // selects the key usage.
        return Krb5Token.create(1, MESSAGE, 0, MESSAGE.length, PROP, 42, initiator, key, null).wrap();
    }

    static Krb5Token receiveMic(byte[] token, EncryptionKey key, boolean initiator) throws GSSException {
        // Type 2 parses a received token. The sequence number argument is zero because the number
        // is read from the token.
        return (Krb5Token) Krb5Token.create(2, token, 0, token.length, PROP, 0, initiator, key, null).unwrap();
    }

    @Test
    void micTokensForAesKeys() throws Exception {
        // Etypes 17 and 18 are the AES128 and AES256 CTS-HMAC-SHA1-96 kinds. The receiver is the
        // acceptor, matching the initiator that sent the token.
        for (int etype : new int[] {17, 18}) {
            EncryptionKey key = key(etype);
            byte[] token = mic(key, true);
            Krb5Token received = receiveMic(token, key, false);
            received.verify(MESSAGE, 0, MESSAGE.length);
            assertEquals(42, received.getSequenceNumber());
            assertMajor(GSSException.BAD_MIC, () -> received.verify(changed(MESSAGE, 3), 0, MESSAGE.length));

            // The same token read from an InputStream must verify just as it does from an array.
            Krb5Token streamed = (Krb5Token) Krb5Token.create(2, new ByteArrayInputStream(token), PROP, 0, false, key,
                    null).unwrap();
            streamed.verify(MESSAGE, 0, MESSAGE.length);
            assertEquals(42, streamed.getSequenceNumber());
        }
        // Etype 16 is a triple-DES kind. It is expected to be refused both when sending and when
        // reading.
        EncryptionKey des3 = key(16);
        assertMajor(GSSException.BAD_QOP, () -> mic(des3, true));
        // A stream of zeros is enough here, since the refusal is expected for the key whatever the
        // bytes.
        assertMajor(GSSException.BAD_QOP, () -> Krb5Token.create(2, new ByteArrayInputStream(new byte[28]), PROP, 0,
                false, des3, null));
    }

    @Test
    void micTokenLayoutAndDirection() throws Exception {
        EncryptionKey key = key(18);
        byte[] token = mic(key, true);
        // TOK_ID 04 04, flags, filler, the sequence number, then HMAC-SHA1-96 of data and header, usage 25
        byte[] header = HexFormat.of().parseHex("040400ffffffffff2a00000000000000");
        assertArrayEquals(header, Arrays.copyOf(token, 16));
        // Checksum type 16 is HMAC-SHA1-96 for AES256. The token's tail must equal this checksum
        // over the message followed by the header.
        assertArrayEquals(CheckSumHandler.getCheckSumHandler(16).checksumWithKey(concat(MESSAGE, header),
                key.getBytes(), 25), Arrays.copyOfRange(token, 16, token.length));

        // the acceptor's tokens use usage 23; a token read as if from the other side fails
        receiveMic(mic(key, false), key, true).verify(MESSAGE, 0, MESSAGE.length);
        // A token from the initiator, read by a receiver that also claims to be the initiator, is
        // checked with the other side's usage and must fail.
        Krb5Token wrongSide = receiveMic(token, key, true);
        assertMajor(GSSException.BAD_MIC, () -> wrongSide.verify(MESSAGE, 0, MESSAGE.length));
    }

    static BaseToken2 wrapToken(boolean twin, int type, byte[] data, boolean conf, boolean initiator,
            EncryptionKey key) throws GSSException {
        MessageProp prop = new MessageProp(0, conf);
        // twin picks WrapToken2 or WrapToken, both used through BaseToken2, so each test runs
        // against both forms.
        return twin ? new WrapToken2(type, data, 0, data.length, prop, 42, initiator, key, null)
                : new WrapToken(type, data, 0, data.length, prop, 42, initiator, key, null);
    }

    @Test
    void wrapTokensForAesKeys() throws Exception {
        EncryptionKey key = key(17);
        for (boolean twin : new boolean[] {false, true}) {
            for (boolean conf : new boolean[] {false, true}) {
                byte[] token = wrapToken(twin, 1, MESSAGE, conf, true, key).wrap();
                // Confidentiality is not requested on the receiving side, so the privacy state
                // checked below must come from the token itself.
                BaseToken2 unwrapped = (BaseToken2) wrapToken(twin, 2, token, false, false, key).unwrap();
                assertArrayEquals(MESSAGE, unwrapped.getPayload());
                assertEquals(conf, unwrapped.messageProp.getPrivacy());
                // Byte 20 lies past the 16-byte header, inside the protected part, so the change
                // must be detected.
                assertThrows(GSSException.class, () -> wrapToken(twin, 2, changed(token, 20), false, false, key)
                        .unwrap());
            }
        }
    }

    @Test
    void wrapTokenHeaderSequenceAndDirection() throws Exception {
        EncryptionKey key = key(18);
        // sent by the acceptor without confidentiality: flags SentByAcceptor, EC 12, then the sequence bytes
        byte[] token = new WrapToken2(1, MESSAGE, 0, MESSAGE.length, PROP, 42, false, key, null).wrap();
        // EC is 12 because an HMAC-SHA1-96 checksum takes 96 bits, which is 12 bytes.
        assertArrayEquals(HexFormat.of().parseHex("050401ff000c00002a00000000000000"), Arrays.copyOf(token, 16));
        byte[] header = Arrays.copyOf(token, 16);
        header[5] = 0; // the checksum covers the header with EC zero
        // Without confidentiality the message follows the header in the clear, and the checksum
        // comes after it. Usage 22 is the one for wrap tokens from the acceptor.
        assertArrayEquals(CheckSumHandler.getCheckSumHandler(16).checksumWithKey(concat(MESSAGE, header),
                key.getBytes(), 22),
                Arrays.copyOfRange(token, 16 + MESSAGE.length, token.length));

        // sealed by the initiator: the Sealed flag; the acceptor reads the sequence number sent
        byte[] sealed = wrapToken(false, 1, MESSAGE, true, true, key).wrap();
        // 2 is the Sealed flag alone: the token came from the initiator, so the SentByAcceptor bit
        // stays clear.
        assertEquals(2, sealed[2]);
        BaseToken2 unwrapped = (BaseToken2) wrapToken(false, 2, sealed, false, false, key).unwrap();
        assertEquals(42, unwrapped.seqNumber);
        // usages 24 and 22 by direction: read as if from the other side, neither form opens
        assertThrows(GSSException.class, () -> wrapToken(false, 2, sealed, false, true, key).unwrap());
        // Reading the acceptor's token as the acceptor selects the wrong usage, so its checksum
        // does not match.
        assertMajor(GSSException.BAD_MIC, () -> wrapToken(true, 2, token, false, false, key).unwrap());
    }
}
