/*
 * Checks string-to-key derivation, encryption and keyed checksums through EncryptionKey,
 * EncryptedData and Checksum for etypes 16, 17, 18 and 23. Keys come from one password and salt.
 * Each test compares against a fixed hex value, or shows that a changed key, key usage or message
 * is refused.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.internal.crypto.KrbCryptoException;

import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class CryptoTest {

    static final char[] PASSWORD = "password".toCharArray();
    static final String SALT = "ATHENA.MIT.EDUraeburn";

    /**
     * Derives the key for the etype with the optional string-to-key parameters and returns its
     * bytes as lowercase hex.
     */
    static String key(int etype, byte[] params) throws KrbException {
        return HexFormat.of().formatHex(EncryptionKey.acquireSecretKey(PASSWORD, SALT, etype, params).getBytes());
    }

    @Test
    void stringToKeyGivesThePublishedKeys() throws KrbException {
        // RFC 3962 appendix B, iteration counts 1 and 2
        byte[] once = {0, 0, 0, 1};
        // The parameter is the iteration count as four big-endian bytes, here 1.
        assertEquals("42263c6e89f4fc28b8df68ee09799f15", key(17, once));
        assertEquals("fe697b52bc0d3ce14432ba036a92e65bbb52280990a2fa27883998d72af30161", key(18, once));
        assertEquals("c651bf29e2300ac27fa469d693bdda13", key(17, new byte[] {0, 0, 0, 2}));
        // RFC 3961 appendix A.4; RC4-HMAC is the MD4 of the UTF-16LE password (RFC 4757)
        assertEquals("850bb51358548cd05e86768c313e3bfef7511937dcf72c3e", key(16, null));
        assertEquals("8846f7eaee8fb117ad06bdd830b7586c", key(23, null));
        // An etype with no known algorithm throws KrbCryptoException.
        assertThrows(KrbCryptoException.class, () -> key(99, null));
    }

    @Test
    void encryptedDataOpensOnlyWithItsKeyAndUsage() throws Exception {
        EncryptionKey key = EncryptionKey.acquireSecretKey(PASSWORD, SALT, 18, null);
        byte[] plain = "a message".getBytes();
        // The data is sealed under key usage 11, then encoded and decoded, so decrypt works on a
        // copy read back from DER.
        EncryptedData sealed = new EncryptedData(key, plain, 11);
        EncryptedData received = new EncryptedData(new com.ibm.security.util.DerInputStream(sealed.asn1Encode()));
        assertArrayEquals(plain, received.decrypt(key, 11));
        // Usage 12, a key from a different password, and a DES3 key from the same password each
        // fail to decrypt.
        assertThrows(KrbCryptoException.class, () -> received.decrypt(key, 12));
        EncryptionKey other = EncryptionKey.acquireSecretKey("other".toCharArray(), SALT, 18, null);
        assertThrows(KrbCryptoException.class, () -> received.decrypt(other, 11));
        EncryptionKey des3 = EncryptionKey.acquireSecretKey(PASSWORD, SALT, 16, null);
        assertThrows(KrbCryptoException.class, () -> received.decrypt(des3, 11));
    }

    @Test
    void keyedChecksumsFailWhenTheDataChanges() throws Exception {
        for (int etype : new int[] {16, 17, 18, 23}) {
            EncryptionKey key = EncryptionKey.acquireSecretKey(PASSWORD, SALT, etype, null);
            // Uses the default safe checksum type with a key of each etype; changing one letter
            // must make verification fail.
            Checksum sum = new Checksum(Checksum.SAFECKSUMTYPE_DEFAULT, "data".getBytes(), key);
            assertTrue(sum.verifyKeyedChecksum("data".getBytes(), key), "etype " + etype);
            assertFalse(sum.verifyKeyedChecksum("date".getBytes(), key), "etype " + etype);
        }
    }
}
