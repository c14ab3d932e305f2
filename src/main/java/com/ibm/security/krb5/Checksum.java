package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.crypto.KrbCryptoException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

import org.apache.kerby.kerberos.kerb.crypto.CheckSumHandler;
import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;

/**
 * A checksum (RFC 3961):
 *
 * <pre>
 * Checksum ::= SEQUENCE {
 *     cksumtype  [0] Int32,
 *     checksum   [1] OCTET STRING
 * }
 * </pre>
 */
public class Checksum {

    /** The checksum type that goes with the encryption type of the key. */
    public static final int SAFECKSUMTYPE_DEFAULT = 0;

    // key usage of the checksum of a KRB-SAFE message, RFC 4120 section 7.5.1
    private static final int KRB_SAFE_CKSUM = 15;

    private int cksumType;
    private byte[] checksum;

    /** An unkeyed checksum, or a checksum-shaped field such as the GSS-API one (type 0x8003). */
    public Checksum(byte[] checksum, int cksumType) {
        this.cksumType = cksumType;
        // Copied, so later changes to the caller's array don't reach this checksum.
        this.checksum = checksum.clone();
    }

    /** The keyed checksum of a KRB-SAFE message body. */
    public Checksum(int cksumType, byte[] data, EncryptionKey key) throws KrbCryptoException {
        // Type 0 picks the checksum type of the key's encryption type.
        this.cksumType = cksumType == SAFECKSUMTYPE_DEFAULT ? defaultType(key) : cksumType;
        try {
            checksum = CheckSumHandler.getCheckSumHandler(this.cksumType)
                    .checksumWithKey(data, key.getBytes(), KRB_SAFE_CKSUM);
        } catch (org.apache.kerby.kerberos.kerb.KrbException e) {
            throw new KrbCryptoException("Can't make a checksum of type " + this.cksumType + ": " + e.getMessage());
        }
    }

    public Checksum(DerInputStream in) throws IOException {
        for (DerValue field : in.getSequence(2)) {
            // The low 5 bits of the tag give the context number, [0] or [1].
            switch (field.getTag() & 0x1f) {
            case 0:
                cksumType = field.getData().getInteger();
                break;
            case 1:
                checksum = field.getData().getOctetString();
                break;
            default:
                throw new IOException("Checksum: unknown field " + (field.getTag() & 0x1f));
            }
        }
        // A missing cksumtype stays 0; only a missing checksum fails.
        if (checksum == null) {
            throw new IOException("Checksum: no checksum");
        }
    }

    /** True when this is the keyed checksum of the data under the key. */
    public boolean verifyKeyedChecksum(byte[] data, EncryptionKey key) throws KrbCryptoException {
        try {
            // Verifies with the stored type and usage 15, whatever the key's type.
            return CheckSumHandler.getCheckSumHandler(cksumType)
                    .verifyWithKey(data, key.getBytes(), KRB_SAFE_CKSUM, checksum);
        } catch (org.apache.kerby.kerberos.kerb.KrbException e) {
            throw new KrbCryptoException("Can't verify a checksum of type " + cksumType + ": " + e.getMessage());
        }
    }

    public byte[] asn1Encode() throws IOException {
        DerOutputStream fields = new DerOutputStream();
        // Fields go out in the order the SEQUENCE defines, [0] then [1].
        fields.putTagged(0, new DerOutputStream().putInteger(cksumType));
        fields.putTagged(1, new DerOutputStream().putOctetString(checksum));
        return fields.toSequence();
    }

    private static int defaultType(EncryptionKey key) throws KrbCryptoException {
        try {
            return EncryptionHandler.getEncHandler(key.getEType()).checksumType().getValue();
        } catch (org.apache.kerby.kerberos.kerb.KrbException e) {
            throw new KrbCryptoException("No checksum for encryption type " + key.getEType());
        }
    }
}
