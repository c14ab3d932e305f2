package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * An application-exchange error, with its RFC 4120 code (KRB_AP_ERR_*).
 */
public class KrbApErrException extends KrbException {

    private static final long serialVersionUID = 1L;

    public KrbApErrException(int code) {
        // The class literal is fixed, so a subclass still passes this class's name.
        super(KrbApErrException.class.getName(), code);
    }
}
