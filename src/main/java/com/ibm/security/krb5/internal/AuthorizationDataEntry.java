package com.ibm.security.krb5.internal;

/**
 * One element of authorization data: its type and its data.
 */
public class AuthorizationDataEntry {

    private final int type;
    /**
     * Copied in and out; a null array fails in the constructor.
     */
    private final byte[] data;

    public AuthorizationDataEntry(int type, byte[] data) {
        this.type = type;
        this.data = data.clone();
    }

    public int getType() {
        return type;
    }

    public byte[] getData() {
        return data.clone();
    }
}
