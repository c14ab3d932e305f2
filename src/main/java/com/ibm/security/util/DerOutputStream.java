/*
 * Builds DER encodings in memory by appending tag, length and content to the inherited byte
 * buffer. Each put method turns a Java value into content octets and hands them to write(byte,
 * byte[]), which emits the shortest length form. Each put method returns this, so calls chain.
 * Nesting is done by encoding the inner part in its own stream first. putSequence, putTagged,
 * toSequence and application wrap finished bytes in one more element, so an inner element must be
 * complete before its outer one is written.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

/**
 * Writes DER elements with definite lengths.
 */
public class DerOutputStream extends ByteArrayOutputStream {

    public DerOutputStream() {
    }

    public DerOutputStream putDerValue(DerValue value) throws IOException {
        write(value.getTag(), value.getContent());
        return this;
    }

    public DerOutputStream putOctetString(byte[] value) throws IOException {
        write(DerValue.tag_OctetString, value);
        return this;
    }

    public DerOutputStream putInteger(int value) throws IOException {
        // toByteArray gives the minimal two's complement form, e.g. 128 becomes 00 80 and -1
        // becomes FF, which getInteger reads back.
        write(DerValue.tag_Integer, BigInteger.valueOf(value).toByteArray());
        return this;
    }

    /** A BIT STRING with no unused bits. */
    public DerOutputStream putBitString(byte[] bits) throws IOException {
        // The spare leading byte stays zero and serves as the unused-bit count.
        byte[] content = new byte[bits.length + 1];
        System.arraycopy(bits, 0, content, 1, bits.length);
        write(DerValue.tag_BitString, content);
        return this;
    }

    public DerOutputStream putGeneralString(String value) throws IOException {
        write(DerValue.tag_GeneralString, value.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    /** Milliseconds since the epoch as a GeneralizedTime of whole seconds. */
    public DerOutputStream putGeneralizedTime(long millis) throws IOException {
        // Converted at UTC. The pattern has no fraction, so milliseconds are dropped: 1500 ms
        // writes the same text as 1000 ms.
        String text = LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneOffset.UTC)
                .format(DerInputStream.TIME_FORMAT);
        write(DerValue.tag_GeneralizedTime, text.getBytes(StandardCharsets.US_ASCII));
        return this;
    }

    public DerOutputStream putTagged(int number, DerOutputStream inner) throws IOException {
        // The inner stream's bytes become this element's content exactly as they are.
        return putTagged(number, inner.toByteArray());
    }

    /** [number] EXPLICIT around an element's whole encoding. */
    public DerOutputStream putTagged(int number, byte[] encoding) throws IOException {
        // Context class 0x80 with the constructed bit gives 0xA0 for [0] and 0xA3 for [3]. The
        // content is the inner element's full encoding, which makes the tag explicit.
        write(DerValue.createTag((byte) 0x80, true, (byte) number), encoding);
        return this;
    }

    public DerOutputStream putEnumerated(BigInteger value) throws IOException {
        write(DerValue.tag_Enumerated, value.toByteArray());
        return this;
    }

    public DerOutputStream putOID(ObjectIdentifier oid) throws IOException {
        write(DerValue.tag_ObjectId, oid.encode());
        return this;
    }

    public DerOutputStream putSequence(DerValue[] seq) throws IOException {
        // The values are encoded into a separate buffer first, because the SEQUENCE length has to
        // be known before any content is written.
        DerOutputStream body = new DerOutputStream();
        for (DerValue value : seq) {
            body.putDerValue(value);
        }
        write(DerValue.tag_Sequence, body.toByteArray());
        return this;
    }

    /** A SEQUENCE whose content is what this stream holds. */
    public byte[] toSequence() throws IOException {
        // Wraps everything written so far in a SEQUENCE. This stream's own buffer is left as it
        // was.
        return new DerValue(DerValue.tag_Sequence, toByteArray()).toByteArray();
    }

    /** [APPLICATION number] around an element's whole encoding. */
    public static byte[] application(int number, byte[] encoding) throws IOException {
        // With 0x40 and the constructed bit, [APPLICATION 22] is the tag byte 0x76, matching what
        // DerInputStream.getApplication expects.
        return new DerValue(DerValue.createTag((byte) 0x40, true, (byte) number), encoding).toByteArray();
    }

    /** An element of the given tag: the tag, the length in its shortest form, the content. */
    public void write(byte tag, byte[] content) throws IOException {
        write(tag);
        int length = content.length;
        if (length < 0x80) {
            write(length);
        } else {
            // Counts the bytes the length needs. 300 has 9 significant bits, (9 + 7) / 8 = 2, so
            // the output is 0x82 0x01 0x2C.
            int count = (32 - Integer.numberOfLeadingZeros(length) + 7) / 8;
            write(0x80 | count);
            for (int i = count - 1; i >= 0; i--) {
                // write(int) keeps only the low eight bits, so each shift yields one length byte,
                // most significant first.
                write(length >>> (8 * i));
            }
        }
        write(content);
    }
}
