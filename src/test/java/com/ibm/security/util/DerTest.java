/*
 * Checks DerOutputStream and DerInputStream on length encoding, object identifiers and malformed
 * input, with the expected encodings written as spaced hex that the hex helper turns into bytes.
 */
package com.ibm.security.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class DerTest {

    static byte[] hex(String s) {
        return HexFormat.of().parseHex(s.replace(" ", ""));
    }

    @Test
    void lengthsUseTheShortestForm() throws IOException {
        for (int length : new int[] {0, 127, 128, 255, 256, 70000}) {
            DerOutputStream out = new DerOutputStream();
            out.putOctetString(new byte[length]);
            byte[] der = out.toByteArray();
            // The expected size is the tag plus the length field: one length byte below 128,
            // otherwise 0x81, 0x82 or 0x83 followed by one, two or three bytes, so 70000 gives 5 +
            // 70000.
            int header = length < 128 ? 2 : length < 256 ? 3 : length < 65536 ? 4 : 5;
            assertEquals(header + length, der.length);
            assertEquals(length, new DerInputStream(der).getOctetString().length);
        }
        DerOutputStream out = new DerOutputStream();
        out.putOctetString(new byte[300]);
        // 300 is 0x012C, so the encoding is tag 04, then 0x82 for two length bytes, then 01 2C.
        assertArrayEquals(hex("04 82 01 2C"), java.util.Arrays.copyOf(out.toByteArray(), 4));
    }

    @Test
    void objectIdentifiersEncodeBase128() throws IOException {
        DerOutputStream out = new DerOutputStream();
        out.putOID(new ObjectIdentifier("1.2.840.113554.1.2.2"));
        // The first two arcs share one byte, 40 × 1 + 2 = 0x2A; 840 becomes 86 48 (6 × 128 + 72)
        // and 113554 becomes 86 F7 12, with the high bit set on every byte of an arc but the last.
        assertArrayEquals(hex("06 09 2A 86 48 86 F7 12 01 02 02"), out.toByteArray());
        // 88 37 is 8 × 128 + 55 = 1079; a first value of 80 or more means first arc 2, leaving
        // 1079 − 80 = 999.
        assertEquals("2.999.3", new ObjectIdentifier(new DerInputStream(hex("06 03 88 37 03"))).toString());
        // A single arc and a non-numeric arc are refused, as is an encoding whose last byte, 86,
        // still has the continuation bit set.
        assertThrows(IOException.class, () -> new ObjectIdentifier("1"));
        assertThrows(IOException.class, () -> new ObjectIdentifier("1.x.3"));
        assertThrows(IOException.class, () -> new DerInputStream(hex("06 02 2A 86")).getOID());
    }

    @Test
    void malformedInputIsRefused() throws IOException {
        // length beyond the data, truncated long form, wrong tag, empty
        assertThrows(IOException.class, () -> new DerInputStream(hex("04 05 01")).getOctetString());
        assertThrows(IOException.class, () -> new DerInputStream(hex("04 82 01")).getOctetString());
        assertThrows(IOException.class, () -> new DerInputStream(hex("0A 01 00")).getOctetString());
        assertThrows(IOException.class, () -> new DerInputStream(new byte[0]).getDerValue());
        // An empty SEQUENCE yields no elements.
        assertEquals(0, new DerInputStream(hex("30 00")).getSequence(3).length);
        // The enumerated byte FF is read as signed, giving -1.
        assertEquals(-1, new DerInputStream(hex("0A 01 FF")).getEnumerated().intValue());
    }
}
