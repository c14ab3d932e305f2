package com.ibm.security.krb5.internal.ccache;

/**
 * Marks what holds or reads the contents of a credentials cache.
 */
interface CCacheReadable {
}
