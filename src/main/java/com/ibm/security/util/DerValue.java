package com.ibm.security.util;

import java.io.IOException;

/**
 * One DER element: its tag and its content octets.
 */
public class DerValue {

    public static final byte tag_Integer = 0x02;
    public static final byte tag_BitString = 0x03;
    public static final byte tag_OctetString = 0x04;
    public static final byte tag_ObjectId = 0x06;
    public static final byte tag_Enumerated = 0x0A;
    public static final byte tag_GeneralizedTime = 0x18;
    public static final byte tag_GeneralString = 0x1B;
    public static final byte tag_Sequence = 0x30;

    private final byte tag;
    private final byte[] content;

    public DerValue(byte tag, byte[] content) {
        this.tag = tag;
        // Cloned so that later changes to the caller's array do not reach this element.
        this.content = content.clone();
    }

    /** The identifier octet of a low tag number: class bits, constructed bit, number. */
    public static byte createTag(byte tagClass, boolean constructed, byte tagNumber) {
        // A number above 30 would overlap the class and constructed bits; e.g. APPLICATION 22
        // constructed is 0x40 | 0x20 | 0x16 = 0x76.
        return (byte) (tagClass | (constructed ? 0x20 : 0) | tagNumber);
    }

    public byte getTag() {
        return tag;
    }

    /** A stream over the content octets. */
    public DerInputStream getData() throws IOException {
        return new DerInputStream(content);
    }

    /** The whole encoding: tag, length and content. */
    public byte[] toByteArray() throws IOException {
        DerOutputStream out = new DerOutputStream();
        out.putDerValue(this);
        return out.toByteArray();
    }

    /**
     * Returns the stored array, not a copy; callers in the package must not change it.
     */
    byte[] getContent() {
        return content;
    }
}
