package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KDCOptions;

/**
 * The options a login asks of its tickets: forwardable, proxiable, renewable
 * and the like, in the bits that KDC options and ticket flags share.
 */
public class LoginOptions extends KDCOptions {
}
