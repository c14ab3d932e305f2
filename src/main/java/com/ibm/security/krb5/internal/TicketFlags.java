package com.ibm.security.krb5.internal;

/**
 * The flags of a ticket (TicketFlags ::= KerberosFlags, RFC 4120 section 5.3):
 * bit 1 forwardable, 2 forwarded, 3 proxiable, 4 proxy, 5 may-postdate,
 * 6 postdated, 7 invalid, 8 renewable, 9 initial, 10 pre-authent, 11 hw-authent.
 */
public class TicketFlags {

    private final boolean[] flags;

    public TicketFlags(boolean[] flags) {
        // Cloned here and in toBooleanArray, so no caller can change the flags held.
        this.flags = flags.clone();
    }

    public boolean[] toBooleanArray() {
        return flags.clone();
    }

    /** True when the ticket has every flag the options ask for. */
    public boolean match(LoginOptions options) {
        // Only as many bits as the ticket has are compared; option bits past its length are not
        // checked.
        for (int i = 0; i < flags.length; i++) {
            if (options.get(i) && !flags[i]) {
                return false;
            }
        }
        return true;
    }
}
