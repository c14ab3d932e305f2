package com.ibm.security.jgss.mech.spnego;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The SPNEGO context flags, a BIT STRING:
 *
 * <pre>
 * ContextFlags ::= BIT STRING {
 *     delegFlag (0), mutualFlag (1), replayFlag (2), sequenceFlag (3),
 *     anonFlag (4), confFlag (5), integFlag (6)
 * }
 * </pre>
 */
class ContextFlags {

    private static final String[] names = { "deleg", "mutual", "replay", "sequence", "anon", "conf", "integ" };

    private final DerValue bits;

    ContextFlags(DerInputStream in) throws IOException {
        // Kept as a DerValue so that encode gives back this BIT STRING.
        bits = in.getDerValue();
        if (bits.getTag() != DerValue.tag_BitString) {
            throw new IOException("ContextFlags: not a BIT STRING");
        }
    }

    byte[] encode() throws IOException {
        return bits.toByteArray();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("ContextFlags:");
        try {
            byte[] der = bits.toByteArray();
            // tag, length, unused-bit count, then the flag octets
            for (int i = 0; i < names.length && 3 + i / 8 < der.length; i++) {
                // Bit i lies in octet i / 8 at mask 0x80 >>> (i % 8); octet 0x42 is mutual and
                // integ.
                if ((der[3 + i / 8] & (0x80 >>> (i % 8))) != 0) {
                    sb.append(' ').append(names[i]);
                }
            }
        } catch (IOException e) {
            sb.append(' ').append(e.getMessage());
        }
        return sb.toString();
    }
}
