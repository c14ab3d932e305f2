package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.ArcFourHmac;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * An RC4 key derived from a key and data (RFC 4757): HMAC-MD5 under the key of
 * the 4-byte value given, then HMAC-MD5 under that of the data; and the RC4
 * cipher of that key.
 */
class Krb5Cipher {

    private final byte[] key;

    Krb5Cipher(EncryptionKey baseKey, byte[] data, int value) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacMD5");
        // The inner HMAC is keyed with the base key over the value; its result keys the outer HMAC
        // over the data.
        key = ArcFourHmac.hmac(mac, ArcFourHmac.hmac(mac, baseKey.getBytes(), ArcFourHmac.intToBytes(value)), data);
    }

    byte[] getKey() {
        return key;
    }

    Cipher getCipher() throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("ARCFOUR");
        // A fresh cipher on each call, so each one starts at the beginning of the RC4 keystream.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
        return cipher;
    }
}
