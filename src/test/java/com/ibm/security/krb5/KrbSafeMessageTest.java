/*
 * Checks KRB-SAFE messages built by KrbSafeMessage and read back with the receiver's checks on.
 * send encodes user data from CLIENT to SERVER with a timestamp and a sequence number under an
 * AES128 session key. refusal reads a message as SERVER with the given expected sequence and peer,
 * and returns the code of the KrbApErrException it must throw.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.SeqNumber;

import org.junit.jupiter.api.Test;

class KrbSafeMessageTest {

    /**
     * Address type 2 is IPv4 in Kerberos; the two hosts differ only in the last byte.
     */
    static final HostAddress CLIENT = new HostAddress(2, new byte[] {10, 0, 0, 1});
    static final HostAddress SERVER = new HostAddress(2, new byte[] {10, 0, 0, 2});

    final Credentials creds;

    KrbSafeMessageTest() throws Exception {
        EncryptionKey key = EncryptionKey.acquireSecretKey("secret".toCharArray(), "salt", 17, null);
        // These credentials have no ticket; only the names and the session key are used here.
        creds = new Credentials(null, new PrincipalName("alice@EXAMPLE.COM"),
                new PrincipalName("host/server@EXAMPLE.COM"), key);
    }

    byte[] send(String text, long time, int seq) throws Exception {
        return new KrbSafeMessage(text.getBytes(), creds, null, new KerberosTime(time), new SeqNumber(seq),
                CLIENT, SERVER).getEncodedMessage();
    }

    int refusal(byte[] message, SeqNumber seq, HostAddress peer) {
        return assertThrows(KrbApErrException.class,
                () -> new KrbSafeMessage(message, creds, null, seq, SERVER, peer, true, true)).returnCode();
    }

    @Test
    void theReceiverGetsTheUserData() throws Exception {
        SeqNumber expected = new SeqNumber(7);
        byte[] message = send("hello", System.currentTimeMillis(), 7);
        KrbSafeMessage received = new KrbSafeMessage(message, creds, null, expected, SERVER, CLIENT, true, true);
        assertEquals("hello", new String(received.getUserData()));
        // A message accepted with sequence 7 advances the expected number to 8.
        assertEquals(8, expected.current());
        // the same message again is a replay (34)
        assertEquals(34, refusal(message, new SeqNumber(7), CLIENT));
    }

    @Test
    void eachCheckRefusesItsFault() throws Exception {
        long now = System.currentTimeMillis();
        byte[] altered = send("hello", now, 1);
        // Flips the lowest bit of the first byte of hello. ISO-8859-1 maps each byte to one char,
        // so the string index equals the byte offset.
        altered[new String(altered, "ISO-8859-1").indexOf("hello")] ^= 1;
        // checksum (41), sequence number (42), sender address (38), clock skew (37)
        assertEquals(41, refusal(altered, null, CLIENT));
        assertEquals(42, refusal(send("one", now, 1), new SeqNumber(2), CLIENT));
        assertEquals(38, refusal(send("two", now, 1), null, SERVER));
        // At ten minutes (600,000 ms) old, the message falls outside the allowed clock skew.
        assertEquals(37, refusal(send("three", now - 600_000, 1), null, CLIENT));
        // unchecked, the late message passes
        assertEquals("late", new String(new KrbSafeMessage(send("late", now - 600_000, 1), creds, null, null,
                SERVER, CLIENT, false, false).getUserData()));
    }
}
