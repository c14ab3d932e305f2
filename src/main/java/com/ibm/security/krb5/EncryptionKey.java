package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.crypto.KrbCryptoException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Arrays;

import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;

/**
 * A Kerberos key: its encryption type, its bytes and, when known, its version number.
 *
 * <pre>
 * EncryptionKey ::= SEQUENCE {
 *     keytype   [0] Int32,
 *     keyvalue  [1] OCTET STRING
 * }
 * </pre>
 */
public class EncryptionKey implements Cloneable {

    private final int keyType;
    private byte[] keyValue;
    private final Integer kvno;

    /**
     * Note the argument order: the type comes first here, but the bytes come first in the
     * three-argument form.
     */
    public EncryptionKey(int keyType, byte[] keyValue) {
        this(keyValue, keyType, null);
    }

    public EncryptionKey(byte[] keyValue, int keyType, Integer kvno) {
        this.keyType = keyType;
        // Copies the bytes so destroy clears only this key's own array; a null value stays null.
        this.keyValue = keyValue == null ? null : keyValue.clone();
        this.kvno = kvno;
    }

    public EncryptionKey(DerInputStream in) throws IOException {
        int type = 0;
        byte[] value = null;
        for (DerValue field : in.getSequence(2)) {
            switch (field.getTag() & 0x1f) {
            case 0:
                type = field.getData().getInteger();
                break;
            case 1:
                value = field.getData().getOctetString();
                break;
            default:
                throw new IOException("EncryptionKey: unknown field " + (field.getTag() & 0x1f));
            }
        }
        if (value == null) {
            throw new IOException("EncryptionKey: no key value");
        }
        // Decoded keys carry no version number.
        keyType = type;
        keyValue = value;
        kvno = null;
    }

    /**
     * The key that string-to-key makes of a password for an encryption type
     * (RFC 3961), with the salt and the string-to-key parameters the KDC gives,
     * or the type's defaults when params is null.
     */
    public static EncryptionKey acquireSecretKey(char[] password, String salt, int etype, byte[] params)
            throws KrbException {
        try {
            byte[] key = EncryptionHandler.getEncHandler(etype).str2key(new String(password), salt, params);
            return new EncryptionKey(etype, key);
        } catch (org.apache.kerby.kerberos.kerb.KrbException e) {
            throw new KrbCryptoException("Can't make a key of encryption type " + etype + ": " + e.getMessage());
        }
    }

    /** The first key of the given encryption type, or null. */
    public static EncryptionKey findKey(int etype, EncryptionKey[] keys) {
        // The first match wins; later keys of the same type are never returned.
        for (EncryptionKey key : keys) {
            if (key.keyType == etype) {
                return key;
            }
        }
        return null;
    }

    public int getEType() {
        return keyType;
    }

    public int getKeyType() {
        return keyType;
    }

    public byte[] getBytes() {
        // Returns the internal array, so destroy zeroes what callers got from here.
        return keyValue;
    }

    public Integer getKeyVersionNumber() {
        return kvno;
    }

    public byte[] asn1Encode() throws IOException {
        DerOutputStream fields = new DerOutputStream();
        fields.putTagged(0, new DerOutputStream().putInteger(keyType));
        fields.putTagged(1, new DerOutputStream().putOctetString(keyValue));
        return fields.toSequence();
    }

    @Override
    public Object clone() {
        // Goes through the copying constructor, so the clone has its own bytes and survives
        // destroy of this key.
        return new EncryptionKey(keyValue, keyType, kvno);
    }

    /** Overwrites the key bytes. */
    public void destroy() {
        if (keyValue != null) {
            // Zeroes in place; the array stays, so later getBytes calls return zeros.
            Arrays.fill(keyValue, (byte) 0);
        }
    }
}
