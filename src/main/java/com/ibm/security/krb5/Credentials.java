package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Ticket;

/**
 * A ticket with what its holder needs to use it: the client, the server and the session key.
 */
public class Credentials {

    Ticket ticket;
    /**
     * Holds the client, which getClient returns.
     */
    PrincipalName principal;
    PrincipalName server;
    EncryptionKey sessionKey;

    /**
     * Keeps the references given; nothing is copied.
     */
    public Credentials(Ticket ticket, PrincipalName client, PrincipalName server, EncryptionKey sessionKey) {
        this.ticket = ticket;
        this.principal = client;
        this.server = server;
        this.sessionKey = sessionKey;
    }

    public Ticket getTicket() {
        return ticket;
    }

    public PrincipalName getClient() {
        return principal;
    }

    public PrincipalName getServer() {
        return server;
    }

    public EncryptionKey getSessionKey() {
        return sessionKey;
    }
}
