/*
 * Holds one cached credential as plain fields, which CCacheWriter reads to write a cache entry.
 * The constructor takes the server realm from the server name, so server must not be null; every
 * other argument is stored as given. The writer accepts null times, addresses, authorization data
 * and tickets, but calls methods on key and flags.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.AuthorizationData;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;

/**
 * One credential of a credentials cache: a ticket and what goes with it.
 */
public class CCacheCredentials {

    final PrincipalName client;
    final PrincipalName serverName;
    final Realm serverRealm;
    /**
     * Must not be null, since the writer reads its type and bytes.
     */
    final EncryptionKey key;
    /** The time the client authenticated: the newer of two credentials has the later one. */
    final KerberosTime time;
    final KerberosTime startTime;
    final KerberosTime endTime;
    final KerberosTime renewTill;
    final boolean isEncInSKey;
    /**
     * Must not be null, since the writer converts it to bits.
     */
    final TicketFlags flags;
    final HostAddresses caddr;
    final AuthorizationData authData;
    final Ticket ticket;
    final Ticket secondTicket;

    public CCacheCredentials(PrincipalName client, PrincipalName server, EncryptionKey key,
            KerberosTime authTime, KerberosTime startTime, KerberosTime endTime, KerberosTime renewTill,
            boolean isEncInSKey, TicketFlags flags, HostAddresses caddr, AuthorizationData authData,
            Ticket ticket, Ticket secondTicket) {
        this.client = client;
        this.serverName = server;
        // Throws NullPointerException when server is null.
        this.serverRealm = server.getRealm();
        this.key = key;
        // Stored as time; it is the first of the four times the writer puts out.
        this.time = authTime;
        this.startTime = startTime;
        this.endTime = endTime;
        this.renewTill = renewTill;
        this.isEncInSKey = isEncInSKey;
        this.flags = flags;
        this.caddr = caddr;
        this.authData = authData;
        this.ticket = ticket;
        this.secondTicket = secondTicket;
    }
}
