package com.ibm.security.krb5.internal.crypto;

import org.apache.kerby.kerberos.kerb.crypto.EncTypeHandler;
import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;

/**
 * Decrypts the body of a sealed wrap token under raw AES key bytes (RFC 3962):
 * the key's length names the encryption type, 16 bytes aes128, 32 bytes aes256.
 */
public class CryptoEngine {

    private byte[] plain;

    /** Decrypts and keeps the plain data, from the initial vector given or the type's own when ivec is null. */
    public byte[] decrypt(byte[] cipher, byte[] key, byte[] ivec, int usage) throws KrbCryptoException {
        try {
            // Any length other than 16 is taken as aes256 (type 18); 16 bytes gives aes128 (type
            // 17).
            EncTypeHandler handler = EncryptionHandler.getEncHandler(key.length == 16 ? 17 : 18);
            // plain is overwritten on each call, so it holds only the latest result and the object
            // isn't for concurrent use.
            plain = ivec == null ? handler.decrypt(cipher, key, usage) : handler.decrypt(cipher, key, ivec, usage);
            return plain;
        } catch (org.apache.kerby.kerberos.kerb.KrbException e) {
            // Only the library's message is kept, not its exception.
            throw new KrbCryptoException("Can't decrypt: " + e.getMessage());
        }
    }

    /** The plain data of the last decrypt; the callers pass null for data. */
    public byte[] decryptedData(byte[] data) {
        return plain;
    }
}
