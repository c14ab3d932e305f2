package com.ibm.security.jgss.mech.krb5;

/**
 * The signing and sealing algorithms of a token header, as MessageToken.chooseHeader
 * picks them: 2 and 6 for DES, 4 and 7 for RC4-HMAC, 5 and 8 for DES3. On the wire
 * the signing algorithm is its SGN_ALG bytes.
 */
class Krb5Context {

    private final int type;
    private final int seal;

    Krb5Context(int type, int seal) {
        this.type = type;
        this.seal = seal;
    }

    /** The signing algorithm. */
    int getType() {
        return type;
    }

    /** The header's two signing algorithm bytes, SGN_ALG of RFC 1964 and RFC 4757: 00 00, 11 00 or 04 00. */
    byte[] toByteArray() {
        // Types other than 4 and 5 all give 00 00, which parseType reads back as 2.
        return new byte[] {(byte) (type == 5 ? 0x04 : type == 4 ? 0x11 : 0x00), 0};
    }

    /** The signing algorithm of a header's two algorithm bytes, by the first; -1 for one we don't know. */
    static int parseType(byte[] bytes) {
        // Only the first byte is read.
        switch (bytes[0]) {
        case 0x04:
            return 5;
        case 0x11:
            return 4;
        case 0x00:
            return 2;
        default:
            return -1;
        }
    }

    @Override
    public String toString() {
        return "signing " + type + ", sealing " + seal;
    }
}
