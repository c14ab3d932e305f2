package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.AuthorizationData;
import com.ibm.security.krb5.internal.AuthorizationDataEntry;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;
import com.ibm.security.krb5.internal.util.KerberosInputStream;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

/**
 * This class is capable of reading credentials from an input stream, which is
 * expected to contain information in a credential cache format.
 *
 * The encoding of several entries depends on the version of the credential
 * cache.
 */
public class CCacheInputStream extends KerberosInputStream implements CCacheReadable {

    private static final String[] asStr;

    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
        };
        asStr = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            asStr[n] = decode(encoded[n]);
        }
    }

    // XORs each character with a repeating five-value key
    private static String decode(String s) {
        char[] data = s.toCharArray();
        for (int b = 0; b < data.length; b++) {
            int k;
            switch (b % 5) {
            case 0:
                k = 48;
                break;
            case 1:
                k = 31;
                break;
            case 2:
                k = 2;
                break;
            case 3:
                k = 71;
                break;
            default:
                k = 78;
                break;
            }
            data[b] ^= k;
        }
        return new String(data).intern();
    }

    /**
     * Constructs a new credential cache input stream.
     *
     * @param is The input stream from which this credential cache will read
     *   from.
     */
    public CCacheInputStream(InputStream is) {
        super(is);
    }

    /**
     * Tries reading a credential cache config from this input stream.
     *
     * @return CCacheConfig object.
     * @exception IOException Exception reading from input stream.
     */
    public CCacheConfig readConfig() throws IOException {
        final int maxSize = 1024;
        char[] array = new char[maxSize];
        int tag = -1;
        Integer time_sec = null;
        Integer time_usec = null;
        int length = readUnsignedInt(2);
        if (length < 0)
            I18NException.throwIOException(asStr[14]);
        if (length > array.length)
            I18NException.throwIOException(asStr[15]);
        while (length > 0) {
            tag = readUnsignedInt(2);
            int innerLength = readUnsignedInt(2);
            switch (tag) {
            case 0x01:
                time_sec = new Integer(readUnsignedInt(4));
                time_usec = new Integer(readUnsignedInt(4));
                break;
            default:
                skipNBytes(innerLength);
                break;
            }
            length -= 4 + innerLength;
        }
        return new CCacheConfig(length, tag, time_sec, time_usec);
    }


    /**
     * Tries reading a Kerberos Principal from this input stream.
     *
     * @return PrincipalName the PrincipalName object.
     * @exception IOException Exception reading from input stream.
     * @exception RealmException Exception reading from input stream.
     */

    public PrincipalName readPrincipal() throws IOException, RealmException {
        int nameType;

        // Version 0x0501 stores no nameType; it is set to 0.
        // Otherwise, the nameType is read.
        if (version == 0x0501) {
            nameType = 0;
        } else {
            nameType = readLength();
        }

        int nameCount = readLength();
        if (version == 0x0501)
            nameCount -= 1;

        if (nameCount < 0)
            I18NException.throwIOException(asStr[39], new Integer[] {new Integer(nameCount)});

        final String realm = readString();
        if (Krb5Debug.on(Krb5Debug.CCACHE))
            new Krb5Debug(asStr[34] +
                Thread.currentThread().getName() + asStr[33]).
                out(Krb5Debug.CCACHE, asStr[38] + realm);

        String[] components = new String[nameCount];
        for (int i = 0; i < nameCount; i++) {
            components[i] = readString();
        }

        final PrincipalName name =
            new PrincipalName(components, nameType);
        if (realm != null) {
            name.setRealm(realm);
        }

        if (Krb5Debug.on(Krb5Debug.CCACHE))
            new Krb5Debug(asStr[37] +
                Thread.currentThread().getName() + asStr[35]).
                out(Krb5Debug.CCACHE, asStr[36] + name);

        return name;
    }

    /**
     * Tries reading four ticket times from this input stream.
     *
     * @return long[] the four times in milliseconds.
     * @exception IOException Exception reading from input stream.
     */
    long[] readTimes() throws IOException {
        long[] times = new long[4];

        /*
         * Ticket times are stored in seconds
         * (1 second = 1000 milliseconds, the basic unit of KerberosTime).
         */
        for (int i = 0; i < times.length; i++ ) {
            times[i] = ((long)readLength())*1000L;
        }
        return times;
    }

    /**
     * Tries reading a KerberosKey from this input stream.
     *
     * @return EncryptionKey the encryption key will be held in an instance
     *   of the EncryptionKey.
     * @exception IOException Exception reading from input stream.
     */
    EncryptionKey readKey() throws IOException {
        final int keyType = readShort();

        // version 0x0503 carries an extra key type field
        if (version == 0x0503)
            readShort(); // skip it

        final byte[] keyBytes = readBytes();
        return new EncryptionKey(keyType, keyBytes);
    }


    /**
     * Tries reading host addresses from this input stream.
     *
     * @return HostAddresses containing all the addresses.
     * @exception IOException Exception reading from input stream.
     */
    HostAddresses readAddresses() throws IOException, KrbApErrException {
        final int addrNumber = readLength();
        if (addrNumber == 0) // no address
            return null;
        if (addrNumber > 0) {
            final HostAddress[]  addrs = new HostAddress[addrNumber];
            for (int j = 0; j < addrNumber; j++) {
                final int type = readShort();
                final byte[] address = readBytes();

                addrs[j] = new HostAddress(type, address);
            }
            return new HostAddresses(addrs);
        }
        else {
            I18NException.throwIOException(asStr[16],
                 new Integer[] {new Integer(addrNumber)});
            return null;
        }
    }

    /**
     * Tries reading authorization data from this input stream.
     *
     * @return AuthorizationData containing all the items.
     * @exception IOException Exception reading from input stream.
     */
    AuthorizationData readAuthData() throws IOException {
        final int entryCount = readLength();
        if (entryCount == 0) // no entries
            return null;
        if (entryCount > 0) {
            final AuthorizationDataEntry[]  entries =
                new AuthorizationDataEntry[entryCount];
            for (int j = 0; j < entryCount; j++) {
                final int type = readShort();
                final byte[] data = readBytes();

                entries[j] = new AuthorizationDataEntry(type, data);
            }
            return new AuthorizationData(entries);
        }
        else {
            I18NException.throwIOException(asStr[17],
                 new Integer[] {new Integer(entryCount)});
            return null;
        }
    }

    /**
     * Tries reading an array of bytes from this input stream, using a
     * 4-byte array size.
     *
     * @return the byte[] array collected from the input stream.
     * @exception IOException Exception reading from input stream.
     */
    byte[] readData() throws IOException {
        final int count = readUnsignedInt(4);
        if (count == 0) // no bytes
            return null;
        if (count < 0)
            throw new IOException("Invalid byte count: " + count);
        // grow the result only as data actually arrives
        final int chunk = Math.min(count, 8192);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
        byte[] buf = new byte[chunk];
        int remaining = count;
        while (remaining > 0) {
            int n = read(buf, 0, Math.min(remaining, buf.length));
            if (n < 0)
                throw new EOFException("Unexpected end of credential cache data");
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    boolean isValidRealm(final String realm) {
        try {
            // create Realm Object
            // may throw exception
            new Realm(realm);
        }
        catch (Exception e) { return false;}
        // parse the string into tokens
        StringTokenizer tokens = new StringTokenizer(realm, "");
        // reject characters above 0x8C
        while (tokens.hasMoreTokens()) {
            String token = tokens.nextToken();
            for (int i = 0; i < token.length(); i++) {
                char c = token.charAt(i);
                if (c > 0x8C) return false;
            }
        }
        return true;
    }

    /**
     * Tries reading one flag byte from this input stream.
     *
     * @return the flag in the form of a boolean.
     * @exception IOException Exception reading from input stream.
     */
    boolean readFlag() throws IOException {
        int flag = read(); // read one byte
        if (flag < 0)
            throw new EOFException();
        return flag != 0;
    }

    /**
     * Tries reading ticket flags from this input stream.
     *
     * @return the flags in the form of an array of boolean values.
     * @exception IOException Exception reading from input stream.
     */
    boolean[] readTicketFlags() throws IOException
    { // parse raw flags
        boolean[] flags = new boolean[12];
        int flag = readLength();
        if (((flag & 0x40000000) == 0x40000000)) flags[1] = true;
        if (((flag & 0x20000000) == 0x20000000)) flags[2] = true;
        if (((flag & 0x10000000) == 0x10000000)) flags[3] = true;
        if (((flag & 0x8000000) == 0x8000000)) flags[4] = true;
        if (((flag & 0x4000000) == 0x4000000)) flags[5] = true;
        if (((flag & 0x2000000) == 0x2000000)) flags[6] = true;
        if (((flag & 0x1000000) == 0x1000000)) flags[7] = true;
        if (((flag & 0x800000) == 0x800000)) flags[8] = true;
        if (((flag & 0x400000) == 0x400000)) flags[9] = true;
        if (((flag & 0x200000) == 0x200000)) flags[10] = true;
        if (((flag & 0x100000) == 0x100000)) flags[11] = true;
        if (Krb5Debug.on(Krb5Debug.CCACHE))
        {
            Krb5Debug debug =
                new Krb5Debug(asStr[0] +
                Thread.currentThread().getName() + asStr[2]);
            String s = asStr[9];
            if (flags[1]) s += asStr[13];
            if (flags[2]) s += asStr[12];
            if (flags[3]) s += asStr[11];
            if (flags[4]) s += asStr[10];
            if (flags[5]) s += asStr[3];
            if (flags[6]) s += asStr[6];
            if (flags[7]) s += asStr[1];
            if (flags[8]) s += asStr[8];
            if (flags[9]) s += asStr[5];
            if (flags[10]) s += asStr[7];
            if (flags[11]) s += asStr[4];
            debug.out(Krb5Debug.CCACHE, s);
        }
        return flags;
    }

    /**
     * Tries reading a credential from this input stream.
     *
     * @return CCacheCredentials containing all the credentials information.
     * @exception IOException Exception reading from input stream.
     */
    CCacheCredentials readCredential() throws IOException, RealmException,
        KrbApErrException, Asn1Exception {
        PrincipalName client = null;
        try {
            client = readPrincipal();
        } catch (Exception e) { }

        if (Krb5Debug.on(Krb5Debug.CCACHE))
            new Krb5Debug(asStr[21] + Thread.currentThread().getName()
                          + asStr[25]).
                out(Krb5Debug.CCACHE, asStr[32] + client);

        PrincipalName server = null;

        try {
            server = readPrincipal();
        } catch (Exception e) { }

        if (Krb5Debug.on(Krb5Debug.CCACHE))
            new Krb5Debug(asStr[23] + Thread.currentThread().getName()
                          + asStr[28]).
                out(Krb5Debug.CCACHE, asStr[20] + server);

        EncryptionKey key = readKey();

        if (Krb5Debug.on(Krb5Debug.CCACHE))
            new Krb5Debug(asStr[22] + Thread.currentThread().getName()
                          + asStr[31]).
                out(Krb5Debug.CCACHE, asStr[18] + key.getEType());

        long[] times = readTimes();
        KerberosTime authTime = new KerberosTime(times[0]);
        KerberosTime startTime = new KerberosTime(times[1]);
        KerberosTime endTime = new KerberosTime(times[2]);
        KerberosTime renewTill = new KerberosTime(times[3]);

        if (Krb5Debug.on(Krb5Debug.CCACHE)) {
            final Krb5Debug debug =
                new Krb5Debug(asStr[29] + Thread.currentThread().getName()
                          + asStr[26]);
            debug.out(Krb5Debug.CCACHE, asStr[19] + authTime.toDate().toString());
            debug.out(Krb5Debug.CCACHE, asStr[30] + startTime.toDate().toString());
            debug.out(Krb5Debug.CCACHE, asStr[27] + endTime.toDate().toString());
            debug.out(Krb5Debug.CCACHE, asStr[24] + renewTill.toDate().toString());
        }
        final boolean isEncInSKey = readFlag();
        final boolean[] flagBits = readTicketFlags();
        final TicketFlags tFlags = new TicketFlags(flagBits);

        HostAddresses caddr = readAddresses();
        AuthorizationData authData = readAuthData();

        byte[] ticketData = readData();
        byte[] secondTickData = readData();

        try {
            if (client != null && server != null) {
                Ticket theTicket  = (ticketData != null) ? new Ticket(ticketData) : null;
                Ticket secondTicket = (secondTickData != null) ? new Ticket(secondTickData) : null;
                return new CCacheCredentials (
                client, server, key, authTime, startTime, endTime, renewTill,
                isEncInSKey, tFlags, caddr, authData, theTicket, secondTicket) ;
            }
        }
        catch (Exception e) {
        }
        /*
         * Credentials that cannot be built are discarded by returning null.
         */
        return null;
    }

}
