/*
 * Parses DER tag-length-value elements from a byte array by moving one read position forward.
 * getDerValue() is the core reader. It takes one tag byte and a length in short form or long form
 * (at most four length bytes), then copies that many content bytes into a DerValue. The typed
 * getters require a specific tag through getDerValue(byte) and then convert the content.
 * Constructed values such as SEQUENCE and [APPLICATION n] are read by opening a second stream over
 * their content and reading until available() is zero. Each call consumes one element, so fields
 * must be read in encoding order. Every failure surfaces as an IOException.
 */
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads DER elements, one after another, from a byte array.
 */
public class DerInputStream {

    /**
     * Shared with DerOutputStream so times are written and read in one shape: fourteen digits from
     * year to seconds, then a literal Z. There are no fractional seconds and no offsets.
     */
    static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("uuuuMMddHHmmss'Z'");

    private final byte[] data;
    /**
     * Index of the next unread byte. It starts at zero and only moves forward as elements are
     * consumed.
     */
    private int pos;

    public DerInputStream(byte[] data) throws IOException {
        this.data = data;
    }

    /** The next element, whatever its tag. */
    public DerValue getDerValue() throws IOException {
        // A tag byte and at least one length byte must remain, so an exhausted stream fails here
        // rather than with an index error.
        if (pos + 2 > data.length) {
            throw new IOException("DER: the data ends before an element");
        }
        byte tag = data[pos++];
        int length = data[pos++] & 0xFF;
        // A set high bit means long form, where the low seven bits count the length bytes that
        // follow. For example, 0x82 0x01 0x2C gives count 2 and length 0x012C = 300.
        if (length > 0x7F) {
            int count = length & 0x7F;
            // Count zero is the indefinite form, which is refused. More than four bytes could not
            // fit in an int.
            if (count == 0 || count > 4 || pos + count > data.length) {
                throw new IOException("DER: unsupported length encoding");
            }
            length = 0;
            for (int i = 0; i < count; i++) {
                length = (length << 8) | (data[pos++] & 0xFF);
            }
        }
        // A four-byte length with its top bit set turns negative, so the first test catches it.
        // The second test compares against the bytes left, so pos + length cannot overflow.
        if (length < 0 || length > data.length - pos) {
            throw new IOException("DER: length " + length + " exceeds the data");
        }
        byte[] content = new byte[length];
        System.arraycopy(data, pos, content, 0, length);
        // The position now sits on the next element's tag.
        pos += length;
        return new DerValue(tag, content);
    }

    /** The elements of the SEQUENCE that comes next. */
    public DerValue[] getSequence(int startLen) throws IOException {
        // The whole SEQUENCE element is taken first and its content parsed in a separate stream,
        // so the loop never reads past this element. startLen only sizes the list.
        DerInputStream in = getDerValue(DerValue.tag_Sequence).getData();
        List<DerValue> items = new ArrayList<>(startLen);
        // Inner elements may have any tag. An empty SEQUENCE yields a zero-length array.
        while (in.available() > 0) {
            items.add(in.getDerValue());
        }
        return items.toArray(new DerValue[0]);
    }

    /** The fields of an [APPLICATION number] SEQUENCE. */
    public DerValue[] getApplication(int number) throws IOException {
        // Class bits 0x40 plus the constructed bit: [APPLICATION 22] becomes 0x40 | 0x20 | 22 =
        // 0x76. Its content must itself be a SEQUENCE.
        DerValue app = getDerValue(DerValue.createTag((byte) 0x40, true, (byte) number));
        return app.getData().getSequence(4);
    }

    public byte[] getOctetString() throws IOException {
        // getContent returns the array held by the DerValue, so a clone is handed out instead.
        return getDerValue(DerValue.tag_OctetString).getContent().clone();
    }

    public BigInteger getEnumerated() throws IOException {
        byte[] content = getDerValue(DerValue.tag_Enumerated).getContent();
        if (content.length == 0) {
            throw new IOException("DER: empty ENUMERATED");
        }
        // BigInteger reads the bytes as two's complement, so a single 0xFF gives -1.
        return new BigInteger(content);
    }

    public int getInteger() throws IOException {
        byte[] content = getDerValue(DerValue.tag_Integer).getContent();
        // Five bytes are allowed so that a value from 2^31 to 2^32-1 can carry the leading zero
        // byte DER requires. intValue then keeps the low 32 bits, e.g. 00 FF FF FF FF gives -1.
        if (content.length == 0 || content.length > 5) {
            throw new IOException("DER: INTEGER of " + content.length + " bytes");
        }
        // UInt32 values (sequence numbers, nonces) keep their 32 bits
        return new BigInteger(content).intValue();
    }

    /** A BIT STRING's bits, without the count of unused bits. */
    public byte[] getBitString() throws IOException {
        byte[] content = getDerValue(DerValue.tag_BitString).getContent();
        if (content.length == 0) {
            throw new IOException("DER: empty BIT STRING");
        }
        // The first content byte holds the unused-bit count and is dropped. For example, content
        // 00 41 yields {0x41}.
        return java.util.Arrays.copyOfRange(content, 1, content.length);
    }

    public String getGeneralString() throws IOException {
        // UTF-8, the same charset putGeneralString writes.
        return new String(getDerValue(DerValue.tag_GeneralString).getContent(), StandardCharsets.UTF_8);
    }

    /** A GeneralizedTime of the form YYYYMMDDHHMMSSZ, in milliseconds since the epoch. */
    public long getGeneralizedTime() throws IOException {
        String text = new String(getDerValue(DerValue.tag_GeneralizedTime).getContent(), StandardCharsets.US_ASCII);
        try {
            // The text is taken as UTC. A fractional part or any suffix other than Z does not
            // match the pattern and ends in the IOException below.
            return LocalDateTime.parse(text, TIME_FORMAT).toInstant(ZoneOffset.UTC).toEpochMilli();
        } catch (DateTimeParseException e) {
            throw new IOException("DER: bad GeneralizedTime " + text);
        }
    }

    public ObjectIdentifier getOID() throws IOException {
        // That constructor reads the element through getDerValue(byte), so this stream's position
        // moves past the OBJECT IDENTIFIER.
        return new ObjectIdentifier(this);
    }

    /** The number of bytes not yet read. */
    public int available() {
        // Reaches zero once every byte is consumed, which is what ends the loop in getSequence.
        return data.length - pos;
    }

    /** The next element, which must have the given tag. */
    public DerValue getDerValue(byte tag) throws IOException {
        // The element is consumed before its tag is checked, so after a mismatch the stream is
        // already past it.
        DerValue value = getDerValue();
        if (value.getTag() != tag) {
            throw new IOException(String.format("DER: tag 0x%02X where 0x%02X was expected", value.getTag(), tag));
        }
        return value;
    }
}
