package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads DER elements, one after another, from a byte array.
 */
public class DerInputStream {

    private final byte[] data;
    private int pos;

    public DerInputStream(byte[] data) throws IOException {
        this.data = data;
    }

    /** The next element, whatever its tag. */
    public DerValue getDerValue() throws IOException {
        if (pos + 2 > data.length) {
            throw new IOException("DER: the data ends before an element");
        }
        byte tag = data[pos++];
        int length = data[pos++] & 0xFF;
        if (length > 0x7F) {
            int count = length & 0x7F;
            if (count == 0 || count > 4 || pos + count > data.length) {
                throw new IOException("DER: unsupported length encoding");
            }
            length = 0;
            for (int i = 0; i < count; i++) {
                length = (length << 8) | (data[pos++] & 0xFF);
            }
        }
        if (length < 0 || length > data.length - pos) {
            throw new IOException("DER: length " + length + " exceeds the data");
        }
        byte[] content = new byte[length];
        System.arraycopy(data, pos, content, 0, length);
        pos += length;
        return new DerValue(tag, content);
    }

    /** The elements of the SEQUENCE that comes next. */
    public DerValue[] getSequence(int startLen) throws IOException {
        DerInputStream in = expect(DerValue.tag_Sequence).getData();
        List<DerValue> items = new ArrayList<>(startLen);
        while (in.available() > 0) {
            items.add(in.getDerValue());
        }
        return items.toArray(new DerValue[0]);
    }

    public byte[] getOctetString() throws IOException {
        return expect(DerValue.tag_OctetString).getContent().clone();
    }

    public BigInteger getEnumerated() throws IOException {
        byte[] content = expect(DerValue.tag_Enumerated).getContent();
        if (content.length == 0) {
            throw new IOException("DER: empty ENUMERATED");
        }
        return new BigInteger(content);
    }

    public ObjectIdentifier getOID() throws IOException {
        return new ObjectIdentifier(this);
    }

    /** The number of bytes not yet read. */
    public int available() {
        return data.length - pos;
    }

    DerValue expect(byte tag) throws IOException {
        DerValue value = getDerValue();
        if (value.getTag() != tag) {
            throw new IOException(String.format("DER: tag 0x%02X where 0x%02X was expected", value.getTag(), tag));
        }
        return value;
    }
}
