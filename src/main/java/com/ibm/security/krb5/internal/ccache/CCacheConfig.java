package com.ibm.security.krb5.internal.ccache;

/**
 * The header of a version 0x0504 credentials cache: the last tag read and the
 * KDC time offset (tag 1), when there is one.
 */
class CCacheConfig {

    final int length;
    final int tag;
    /**
     * timeSec and timeUsec are null when the header held no tag 1.
     */
    final Integer timeSec;
    final Integer timeUsec;

    CCacheConfig(int length, int tag, Integer timeSec, Integer timeUsec) {
        this.length = length;
        this.tag = tag;
        this.timeSec = timeSec;
        this.timeUsec = timeUsec;
    }
}
