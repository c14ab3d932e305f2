/*
 * Round-trips shorts, ints, bytes and strings through KerberosOutputStream and
 * KerberosInputStream, then checks that the reader refuses lengths it can't satisfy.
 */
package com.ibm.security.krb5.internal.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class KerberosStreamTest {

    @Test
    void writtenValuesReadBack() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (KerberosOutputStream out = new KerberosOutputStream(bytes)) {
            out.writeShort(0x0504);
            out.writeInt(-2);
            out.writeShort(0xFFFE);
            // Only the low byte of 0x1FF is kept, so it reads back as 0xFF.
            out.writeByte(0x1FF);
            out.writeString("EXAMPLE.COM");
            out.writeString("");
        }
        KerberosInputStream in = new KerberosInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        // readShortAndStore also records the value in the stream's version field.
        assertEquals(0x0504, in.readShortAndStore());
        assertEquals(0x0504, in.version);
        // readLength returns the signed int unchecked, here -2; a negative length fails only in
        // readBytes, as tested below.
        assertEquals(-2, in.readLength());
        // The second short reads as 65534, not -2, because shorts come back unsigned.
        assertEquals(0xFFFE, in.readShort());
        assertEquals(0xFF, in.read());
        assertEquals("EXAMPLE.COM", in.readString());
        // An empty string reads back as null.
        assertNull(in.readString());
        assertEquals(0, in.available());
    }

    @Test
    void unsignedIntsFollowTheirWidth() throws IOException {
        KerberosInputStream in = new KerberosInputStream(new ByteArrayInputStream(new byte[] {(byte) 0x81, 2, 3}));
        // The bytes are read big-endian and unsigned: 0x81, 0x02 give 0x8102 = 33026, even though
        // the first byte's top bit is set.
        assertEquals(0x8102, in.readUnsignedInt(2));
        assertEquals(3, in.readUnsignedInt(1));
    }

    @Test
    void badLengthsAreRefused() {
        // A length of -2 here, and below a length of 9 with only 2 bytes after it.
        byte[] negative = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFE};
        assertThrows(IOException.class,
                () -> new KerberosInputStream(new ByteArrayInputStream(negative)).readBytes());
        byte[] tooLong = {0, 0, 0, 9, 1, 2};
        assertThrows(IOException.class,
                () -> new KerberosInputStream(new ByteArrayInputStream(tooLong)).readBytes());
    }
}
