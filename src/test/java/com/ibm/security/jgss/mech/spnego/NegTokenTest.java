/*
 * Checks the DER encoding and decoding of the SPNEGO negotiation tokens InitNegToken and
 * TargNegToken, with the MechTypeList and ContextFlags they hold. Tokens are built from values,
 * encoded, decoded from a DerInputStream and compared, and two encodings are checked byte for
 * byte. The useMSInterop property changes how TargNegToken handles the MIC, and malformed or
 * unknown elements must be refused.
 */
package com.ibm.security.jgss.mech.spnego;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.util.DerInputStream;

import java.io.IOException;
import java.util.HexFormat;

import org.ietf.jgss.Oid;
import org.junit.jupiter.api.Test;

class NegTokenTest {

    static final String KRB5 = "1.2.840.113554.1.2.2";
    static final String MS_KRB5 = "1.2.840.48018.1.2.2";

    /**
     * Hex input may contain spaces for readability; they are stripped before parsing.
     */
    static byte[] hex(String s) {
        return HexFormat.of().parseHex(s.replace(" ", ""));
    }

    @Test
    void initNegTokenRoundTrips() throws Exception {
        // A BIT STRING with two content bytes: one unused bit, then 0x06. That value sets bits 5
        // and 6, the confidentiality and integrity flags, which is what the toString check
        // expects.
        byte[] flags = hex("03 02 01 06");
        // The 300-byte mechanism token needs a two-byte DER length, so it exercises the long
        // length form.
        InitNegToken token = new InitNegToken(new MechTypeList(new String[] {KRB5, MS_KRB5, "1.3.6.1.5.5.2"}),
                new ContextFlags(new DerInputStream(flags)), new byte[300], hex("0a0b"));
        InitNegToken back = new InitNegToken(new DerInputStream(token.encode()));

        assertArrayEquals(new Oid[] {new Oid(KRB5), new Oid(MS_KRB5), new Oid("1.3.6.1.5.5.2")},
                back.getMechTypes().getOids());
        assertArrayEquals(flags, back.getContextFlags().encode());
        assertTrue(back.getContextFlags().toString().contains("conf integ"));
        assertArrayEquals(new byte[300], back.getMechToken());
        assertArrayEquals(hex("0a0b"), back.getMechListMIC());
        assertArrayEquals(token.encode(), back.encode());
    }

    @Test
    void initNegTokenHasTheDerLayout() throws Exception {
        InitNegToken token = new InitNegToken(new MechTypeList(new Oid[] {new Oid(KRB5), new Oid(MS_KRB5)}),
                null, hex("010203"), null);
        // Null flags and a null MIC leave out the [1] and [3] elements, so only A0 and A2 appear.
        // The length 0x21 is 33, which is 26 bytes for A0 18 plus 7 for A2 05.
        assertArrayEquals(hex("30 21 A0 18 30 16 06 09 2A 86 48 86 F7 12 01 02 02"
                + " 06 09 2A 86 48 82 F7 12 01 02 02 A2 05 04 03 01 02 03"), token.encode());
    }

    @Test
    void targNegTokenRoundTripsEachResult() throws Exception {
        for (int result : new int[] {TargNegToken.ACCEPT_COMPLETED, TargNegToken.ACCEPT_INCOMPLETE, TargNegToken.REJECT}) {
            TargNegToken token = new TargNegToken(result, new Oid(KRB5), hex("010203"), hex("0405"));
            TargNegToken back = new TargNegToken(new DerInputStream(token.encode()));
            assertEquals(result, back.getNegResult());
            assertEquals(new Oid(KRB5), back.getSupportedMech());
            assertArrayEquals(hex("010203"), back.getResponseToken());
            assertArrayEquals(hex("0405"), back.getMechListMIC());
        }
        // A null MIC leaves out [3]. The result takes 5 bytes, the mechanism 13 and the response
        // token 7, which gives the length 0x19, or 25.
        assertArrayEquals(hex("30 19 A0 03 0A 01 00 A1 0B 06 09 2A 86 48 86 F7 12 01 02 02 A2 05 04 03 01 02 03"),
                new TargNegToken(0, new Oid(KRB5), hex("010203"), null).encode());
    }

    @Test
    void msInteropSendsTheResponseAsMicAndIgnoresAReceivedMic() throws Exception {
        System.setProperty("com.ibm.security.jgss.useMSInterop", "true");
        try {
            byte[] der = new TargNegToken(0, null, hex("010203"), null).encode();
            // With the property set, the response token appears both as [2] and again as [3],
            // though no MIC was given.
            assertArrayEquals(hex("30 13 A0 03 0A 01 00 A2 05 04 03 01 02 03 A3 05 04 03 01 02 03"), der);
            assertNull(new TargNegToken(new DerInputStream(der)).getMechListMIC());
        } finally {
            // The property is cleared in finally so the setting does not reach other tests.
            System.clearProperty("com.ibm.security.jgss.useMSInterop");
        }
    }

    @Test
    void unknownElementsAndEmptyListsAreRefused() throws Exception {
        // Context tags [4] in InitNegToken and [5] in TargNegToken belong to neither token and are
        // refused.
        assertThrows(IOException.class, () -> new InitNegToken(new DerInputStream(hex("30 04 A4 02 05 00"))));
        assertThrows(IOException.class, () -> new TargNegToken(new DerInputStream(hex("30 04 A5 02 05 00"))));
        assertThrows(IllegalArgumentException.class, () -> new MechTypeList(new Oid[0]));
        assertThrows(IllegalArgumentException.class, () -> new MechTypeList(new String[] {"not.an.oid"}));
        // a MIC that is not an OCTET STRING
        assertThrows(IOException.class, () -> new InitNegToken(new DerInputStream(hex("30 04 A3 02 05 00"))));
    }
}
