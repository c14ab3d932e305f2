package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * A KDC error, with its RFC 4120 code (KDC_ERR_*).
 */
public class KdcErrException extends KrbException {

    private static final long serialVersionUID = 1L;

    public KdcErrException(int code) {
        // Passes this class's name and the code to KrbException.
        super(KdcErrException.class.getName(), code);
    }
}
