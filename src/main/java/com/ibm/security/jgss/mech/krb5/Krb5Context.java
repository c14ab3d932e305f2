package com.ibm.security.jgss.mech.krb5;

/**
 * The signing and sealing algorithms of a token header, as MessageToken.chooseHeader
 * picks them: 2 and 6 for DES, 4 and 7 for RC4-HMAC, 5 and 8 for DES3.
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

    /** The header's two algorithm bytes: signing, then sealing. */
    byte[] toByteArray() {
        return new byte[] {(byte) type, (byte) seal};
    }

    /** The signing algorithm of a header's two algorithm bytes. */
    static int parseType(byte[] bytes) {
        return bytes[0] & 0xFF;
    }

    @Override
    public String toString() {
        return "signing " + type + ", sealing " + seal;
    }
}
