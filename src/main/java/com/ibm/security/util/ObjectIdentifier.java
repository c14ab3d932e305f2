/*
 * Holds an object identifier as an array of non-negative arcs and converts it between dotted text
 * and DER content octets. The text constructor and encode() go from text to bytes; the stream
 * constructor and toString() go back. Both directions merge the first two arcs into one value
 * X*40+Y. Each value is written base 128, seven bits per byte, with the high bit marking that more
 * bytes follow.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * An ASN.1 OBJECT IDENTIFIER, written in dotted decimal form.
 */
public final class ObjectIdentifier {

    private final long[] components;

    public ObjectIdentifier(String dotted) throws IOException {
        // The limit -1 keeps empty trailing parts, so "1.2." produces an empty part that fails to
        // parse instead of being silently dropped.
        String[] parts = dotted.split("\\.", -1);
        components = new long[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                components[i] = Long.parseLong(parts[i]);
                if (components[i] < 0) {
                    throw new NumberFormatException(parts[i]);
                }
            }
        } catch (NumberFormatException e) {
            throw new IOException("Not an object identifier: " + dotted);
        }
        // The first arc must be 0, 1 or 2, and under 0 or 1 the second must be below 40. Otherwise
        // X*40+Y could not be split back into the same two arcs.
        if (parts.length < 2 || components[0] > 2 || (components[0] < 2 && components[1] > 39)) {
            throw new IOException("Not an object identifier: " + dotted);
        }
    }

    /** Reads an OBJECT IDENTIFIER element from the stream. */
    public ObjectIdentifier(DerInputStream in) throws IOException {
        byte[] content = in.getDerValue(DerValue.tag_ObjectId).getContent();
        // A final byte with its high bit set would leave the last arc unfinished.
        if (content.length == 0 || (content[content.length - 1] & 0x80) != 0) {
            throw new IOException("DER: malformed OBJECT IDENTIFIER");
        }
        // n content bytes hold at most n values, plus one because the first value expands into two
        // arcs.
        long[] arcs = new long[content.length + 1];
        int count = 0;
        long value = 0;
        for (byte b : content) {
            value = (value << 7) | (b & 0x7F);
            if ((b & 0x80) == 0) {
                if (count == 0) {
                    // Any first value of 80 or more belongs to arc 2. For example, 42 gives 1.2,
                    // while 100 gives 2.20.
                    int first = (int) Math.min(value / 40, 2);
                    arcs[count++] = first;
                    arcs[count++] = value - 40L * first;
                } else {
                    arcs[count++] = value;
                }
                value = 0;
            }
        }
        components = java.util.Arrays.copyOf(arcs, count);
    }

    byte[] encode() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Needs at least two components, which the text constructor enforces.
        putArc(out, components[0] * 40 + components[1]);
        for (int i = 2; i < components.length; i++) {
            putArc(out, components[i]);
        }
        return out.toByteArray();
    }

    private static void putArc(ByteArrayOutputStream out, long arc) {
        // Number of seven-bit groups, at least one so that zero writes a single 0x00. For example,
        // 840 has 10 significant bits, (10 + 6) / 7 = 2, and is written 0x86 0x48.
        int groups = Math.max(1, (64 - Long.numberOfLeadingZeros(arc) + 6) / 7);
        for (int i = groups - 1; i >= 0; i--) {
            out.write((int) ((arc >>> (7 * i)) & 0x7F) | (i > 0 ? 0x80 : 0));
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (long arc : components) {
            sb.append(sb.length() == 0 ? "" : ".").append(arc);
        }
        return sb.toString();
    }
}
