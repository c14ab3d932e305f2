package com.ibm.security.krb5.internal;

/**
 * The sequence number of the next message of a series.
 */
public class SeqNumber {

    private int number;

    public SeqNumber(int start) {
        number = start;
    }

    public int current() {
        return number;
    }

    /** Moves to the next number, wrapping at 2^32 as RFC 4120's UInt32 does. */
    public int step() {
        // Advances before returning: started at 5, the first step returns 6.
        return ++number;
    }
}
