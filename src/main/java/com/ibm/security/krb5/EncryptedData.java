package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.crypto.KrbCryptoException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

import org.apache.kerby.kerberos.kerb.crypto.EncTypeHandler;
import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;

/**
 * Data encrypted under a key for a key usage (RFC 3961):
 *
 * <pre>
 * EncryptedData ::= SEQUENCE {
 *     etype   [0] Int32,
 *     kvno    [1] UInt32 OPTIONAL,
 *     cipher  [2] OCTET STRING
 * }
 * </pre>
 */
public class EncryptedData {

    private int eType;
    private Integer kvno;
    private byte[] cipher;

    public EncryptedData(EncryptionKey key, byte[] plain, int usage) throws KrbCryptoException {
        this(key, plain, null, usage);
    }

    /** Encrypted from the initial vector given, or from the encryption type's own when ivec is null. */
    public EncryptedData(EncryptionKey key, byte[] plain, byte[] ivec, int usage) throws KrbCryptoException {
        eType = key.getEType();
        // The key's version number, possibly null, in which case asn1Encode leaves it out.
        kvno = key.getKeyVersionNumber();
        try {
            EncTypeHandler handler = EncryptionHandler.getEncHandler(eType);
            cipher = ivec == null ? handler.encrypt(plain, key.getBytes(), usage)
                    : handler.encrypt(plain, key.getBytes(), ivec, usage);
        } catch (org.apache.kerby.kerberos.kerb.KrbException e) {
            throw new KrbCryptoException("Can't encrypt with encryption type " + eType + ": " + e.getMessage());
        }
    }

    public EncryptedData(DerInputStream in) throws IOException {
        // Each field is recognized by the low 5 bits of its context tag.
        for (DerValue field : in.getSequence(3)) {
            switch (field.getTag() & 0x1f) {
            case 0:
                eType = field.getData().getInteger();
                break;
            case 1:
                // kvno is optional and stays null when absent.
                kvno = field.getData().getInteger();
                break;
            case 2:
                cipher = field.getData().getOctetString();
                break;
            default:
                throw new IOException("EncryptedData: unknown field " + (field.getTag() & 0x1f));
            }
        }
        // etype stays 0 when absent; only a missing cipher fails.
        if (cipher == null) {
            throw new IOException("EncryptedData: no cipher");
        }
    }

    /** The plain data; fails when the key or the usage isn't the one it was encrypted with. */
    public byte[] decrypt(EncryptionKey key, int usage) throws KrbCryptoException {
        // The key's type is checked first, so a mismatched key fails with a clear message rather
        // than a decryption error.
        if (key.getEType() != eType) {
            throw new KrbCryptoException("Key of encryption type " + key.getEType() + " for data of type " + eType);
        }
        try {
            return EncryptionHandler.getEncHandler(eType).decrypt(cipher, key.getBytes(), usage);
        } catch (org.apache.kerby.kerberos.kerb.KrbException e) {
            throw new KrbCryptoException("Can't decrypt: " + e.getMessage());
        }
    }

    public int getEType() {
        return eType;
    }

    /** The cipher bytes. */
    public byte[] getBytes() {
        // The internal array, not a copy.
        return cipher;
    }

    public byte[] asn1Encode() throws IOException {
        DerOutputStream fields = new DerOutputStream();
        fields.putTagged(0, new DerOutputStream().putInteger(eType));
        // kvno is OPTIONAL and is omitted when unknown, so a decoded-then-encoded value keeps its
        // shape.
        if (kvno != null) {
            fields.putTagged(1, new DerOutputStream().putInteger(kvno));
        }
        fields.putTagged(2, new DerOutputStream().putOctetString(cipher));
        return fields.toSequence();
    }

    /** DES-CBC with CRC, MD4 or MD5 (encryption types 1, 2, 3). */
    public static boolean isDesEncType(int eType) {
        return eType == 1 || eType == 2 || eType == 3;
    }

    /** RC4-HMAC (encryption types 23 and 24, the exportable one). */
    public static boolean isRc4HMacEncType(int eType) {
        return eType == 23 || eType == 24;
    }
}
