package com.ibm.security.krb5;

/**
 * The states of a KrbAsReqBuilder: set up, request made, destroyed.
 */
enum BuilderState {
    INIT, REQ_OK, DESTROYED
}
