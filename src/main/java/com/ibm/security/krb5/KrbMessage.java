/*
 * Checks a received safe or private message in a fixed order. The sender and receiver addresses
 * are compared with the connection's, and the timestamp with the clock skew. The sender-and-time
 * key is looked up in a replay cache that all instances share, and the sequence number is compared
 * with the expected one. Any failed check throws KrbApErrException with the RFC 4120 error code.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.SeqNumber;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The checks that a received KRB-SAFE or KRB-PRIV message passes (RFC 4120
 * sections 3.4.2, 3.5.2): its addresses, its timestamp, replay and its
 * sequence number.
 */
abstract class KrbMessage {

    // the messages seen within the clock skew: sender, time and microseconds -> time seen
    private static final Map<String, Long> replayCache = new HashMap<>();

    /**
     * Each address check runs only when both of its addresses are given. A null timestamp fails
     * the skew check when that check is on, and skips the replay check.
     */
    void check(KerberosTime timestamp, Integer usec, Integer seqNumber,
            HostAddress sAddress, HostAddress rAddress, SeqNumber seqNum,
            HostAddress lAddr, HostAddress rAddr, boolean clockSkewCheck,
            boolean replayCheck, PrincipalName pName, Realm realm) throws KrbApErrException {
        // 38: KRB_AP_ERR_BADADDR
        if (sAddress != null && rAddr != null && !sAddress.equals(rAddr)) {
            throw new KrbApErrException(38);
        }
        if (rAddress != null && lAddr != null && !rAddress.equals(lAddr)) {
            throw new KrbApErrException(38);
        }
        long now = System.currentTimeMillis();
        // Converts seconds to milliseconds; the default of 300 gives a window of 300000 ms either
        // way.
        long skew = clockSkew() * 1000L;
        // 37: KRB_AP_ERR_SKEW
        if (clockSkewCheck && (timestamp == null || Math.abs(now - timestamp.getTime()) > skew)) {
            throw new KrbApErrException(37);
        }
        if (replayCheck && timestamp != null) {
            String entry = pName + "@" + realm + " " + timestamp.getTime() + " " + usec;
            synchronized (replayCache) {
                // Entries older than the skew window are purged under the cache lock before the
                // lookup, since a message that old fails the skew check whenever that check is on.
                for (Iterator<Long> seen = replayCache.values().iterator(); seen.hasNext();) {
                    if (now - seen.next() > skew) {
                        seen.remove();
                    }
                }
                // 34: KRB_AP_ERR_REPEAT
                if (replayCache.putIfAbsent(entry, now) != null) {
                    throw new KrbApErrException(34);
                }
            }
        }
        if (seqNum != null) {
            // 42: KRB_AP_ERR_BADORDER
            if (seqNumber == null || seqNumber != seqNum.current()) {
                throw new KrbApErrException(42);
            }
            // The expected number advances only after a match, so a rejected message leaves it
            // unchanged.
            seqNum.step();
        }
    }

    /** The clock skew allowed, in seconds: krb5.conf's [libdefaults] clockskew, else five minutes. */
    private static int clockSkew() {
        try {
            String value = Config.getInstance().getDefault("clockskew", "libdefaults");
            return value == null ? 300 : Integer.parseInt(value);
        } catch (KrbException | NumberFormatException e) {
            return 300;
        }
    }
}
