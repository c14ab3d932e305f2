package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;

/**
 * Writes DER elements with definite lengths.
 */
public class DerOutputStream extends ByteArrayOutputStream {

    public DerOutputStream() {
    }

    public void putDerValue(DerValue value) throws IOException {
        write(value.getTag(), value.getContent());
    }

    public void putOctetString(byte[] value) throws IOException {
        write(DerValue.tag_OctetString, value);
    }

    public void putEnumerated(BigInteger value) throws IOException {
        write(DerValue.tag_Enumerated, value.toByteArray());
    }

    public void putOID(ObjectIdentifier oid) throws IOException {
        write(DerValue.tag_ObjectId, oid.encode());
    }

    public void putSequence(DerValue[] seq) throws IOException {
        DerOutputStream body = new DerOutputStream();
        for (DerValue value : seq) {
            body.putDerValue(value);
        }
        write(DerValue.tag_Sequence, body.toByteArray());
    }

    /** An element of the given tag: the tag, the length in its shortest form, the content. */
    public void write(byte tag, byte[] content) throws IOException {
        write(tag);
        int length = content.length;
        if (length < 0x80) {
            write(length);
        } else {
            int count = (32 - Integer.numberOfLeadingZeros(length) + 7) / 8;
            write(0x80 | count);
            for (int i = count - 1; i >= 0; i--) {
                write(length >>> (8 * i));
            }
        }
        write(content);
    }
}
