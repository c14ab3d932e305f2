package com.ibm.security.krb5;

/**
 * A Kerberos message that can't be encoded or decoded.
 */
public class Asn1Exception extends KrbException {

    private static final long serialVersionUID = 1L;

    public Asn1Exception(int code) {
        // The class name goes in place of a message, alongside the code.
        super(Asn1Exception.class.getName(), code);
    }
}
