/*
 * Runs Kerberos AS exchanges against a LocalKdc started once in a temporary directory. The KDC
 * holds alice with a password and a service principal whose keys go to a keytab. Most tests point
 * java.security.krb5.conf at the KDC's krb5.conf and get a ticket-granting ticket through tgt.
 * Others write their own configuration to test encryption-type defaults, a KDC that never answers,
 * and KDC lookup through DNS SRV records answered by answerSrv on a loopback UDP socket. The
 * after-each step restores the KDC's configuration and clears the DNS provider URL.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.internal.NetClient;
import com.ibm.security.krb5.internal.ccache.CredentialsCache;
import com.ibm.security.krb5.internal.crypto.EncryptionTypes;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.security.auth.kerberos.KeyTab;

import org.apache.kerby.kerberos.kerb.type.kdc.AsReq;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AsExchangeTest {

    /**
     * The static KDC and every test share this directory; JUnit fills it before start runs.
     */
    @TempDir
    static Path dir;
    static LocalKdc kdc;
    static File keytab;

    @BeforeAll
    static void start() throws Exception {
        kdc = new LocalKdc(dir.toFile());
        kdc.addPrincipal("alice@EXAMPLE.COM", "alicepw");
        keytab = dir.resolve("svc.keytab").toFile();
        kdc.addPrincipalWithKeytab("svc/host.example.com@EXAMPLE.COM", keytab);
    }

    @AfterAll
    static void stop() throws Exception {
        kdc.close();
    }

    @AfterEach
    void useTheKdc() {
        // This runs after each test, so a test that pointed the property at its own file does not
        // leave later tests without the KDC.
        System.setProperty("java.security.krb5.conf", kdc.krb5Conf.getPath());
        System.clearProperty("java.naming.provider.url");
    }

    /**
     * Names the realm's krbtgt service as the target and runs the exchange; action returns the
     * builder, so its credentials and keys can be read afterwards.
     */
    static KrbAsReqBuilder tgt(KrbAsReqBuilder builder) throws Exception {
        builder.setTarget(new PrincipalName("krbtgt/EXAMPLE.COM@EXAMPLE.COM", PrincipalName.KRB_NT_SRV_INST));
        return builder.action();
    }

    static KrbAsReqBuilder password(String name, String password) throws Exception {
        // The property is set here too, because the after-each step has not yet run before the
        // first test.
        System.setProperty("java.security.krb5.conf", kdc.krb5Conf.getPath());
        return new KrbAsReqBuilder(new PrincipalName(name), password.toCharArray());
    }

    @Test
    void aPasswordGetsATicketGrantingTicket() throws Exception {
        KrbAsReqBuilder builder = password("alice", "alicepw");
        builder.setOptions(new KDCOptions());
        builder.setAddresses(null);
        Credentials creds = tgt(builder).getCreds();
        assertEquals("alice@EXAMPLE.COM", creds.getClient().toString());
        assertEquals("krbtgt/EXAMPLE.COM@EXAMPLE.COM", creds.getServer().toString());
        assertNotNull(creds.getTicket());
        // The session key's etype picks, among the keys the builder derived from the password, the
        // one the exchange used.
        EncryptionKey[] keys = builder.getKeys();
        // the key of the session key's type, from the salt the KDC gave
        EncryptionKey key = EncryptionKey.findKey(creds.getSessionKey().getEType(), keys);
        // The salt EXAMPLE.COMalice is the realm followed by the name, the default salt the KDC is
        // expected to have given.
        assertArrayEquals(EncryptionKey.acquireSecretKey("alicepw".toCharArray(), "EXAMPLE.COMalice",
                key.getEType(), null).getBytes(), key.getBytes());

        String path = dir.resolve("alice.cache").toString();
        CredentialsCache cache = CredentialsCache.openCache(creds.getClient(), path);
        // The builder's cached-credential form is written to a file cache at path, read back, and
        // found again through the cache name.
        cache.addCredential(builder.getCCreds());
        cache.readCache();
        assertNotNull(CredentialsCache.forCacheName(path).getDefaultCredential());
        // Once action has run, the builder refuses further option changes.
        assertThrows(IllegalStateException.class, () -> builder.setOptions(null));
    }

    @Test
    void theKdcsRefusalsCarryTheirCodes() throws Exception {
        // this KDC answers a wrong password with code 31, not 24, and says why in its e-text
        KrbException wrong = assertThrows(KrbException.class, () -> tgt(password("alice", "wrong")));
        assertEquals(31, wrong.returnCode());
        assertEquals("Integrity check on decrypted field failed", wrong.getMessage());
        assertEquals("PREAUTH_FAILED", wrong.getError().eText);
        // An unknown client gets code 6, the client-not-found error.
        assertEquals(6, assertThrows(KrbException.class, () -> tgt(password("nobody", "x"))).returnCode());
    }

    @Test
    void aKeytabGetsATicketGrantingTicket() throws Exception {
        System.setProperty("java.security.krb5.conf", kdc.krb5Conf.getPath());
        PrincipalName name = new PrincipalName("svc/host.example.com@EXAMPLE.COM");
        Credentials creds = tgt(new KrbAsReqBuilder(name, KeyTab.getInstance(keytab))).getCreds();
        assertEquals(name.toString(), creds.getClient().toString());
        // no key of the keytab is nobody's
        assertThrows(KrbException.class, () -> tgt(new KrbAsReqBuilder(new PrincipalName("nobody"),
                KeyTab.getInstance(keytab))));
    }

    @Test
    void requestsAreKerberosDer() throws Exception {
        // An AS request for alice naming etypes 18 and 17, with the other fields null. Kerby's
        // AsReq decodes it below, which shows another implementation can read it.
        KrbAsReq request = new KrbAsReq(null, null, new PrincipalName("alice@EXAMPLE.COM"),
                new PrincipalName("krbtgt/EXAMPLE.COM", PrincipalName.KRB_NT_SRV_INST), null, null, null,
                new int[] {18, 17}, null);
        AsReq decoded = new AsReq();
        decoded.decode(request.encodeRequest());
        assertEquals("alice", decoded.getReqBody().getCname().getName());
        assertEquals("EXAMPLE.COM", decoded.getReqBody().getRealm());
        // The nonce the request generated survives the round trip.
        assertEquals(request.getRequest().reqBody.nonce, decoded.getReqBody().getNonce());
        assertEquals(2, decoded.getReqBody().getEtypes().size());

        // UDP and TCP both carry it: the KDC asks for pre-authentication (25)
        for (String protocol : new String[] {"UDP", "TCP"}) {
            try (NetClient client = NetClient.getInstance(protocol, "127.0.0.1", kdc.port, 5000)) {
                client.send(request.encodeRequest());
                byte[] reply = client.receive();
                // The request carries no pre-authentication data, so the reply is a KRB-ERROR, and
                // building a KrbAsRep from it throws with that code.
                assertEquals(25, assertThrows(KrbException.class, () -> new KrbAsRep(reply)).returnCode());
            }
        }
    }

    @Test
    void encryptionTypesFollowTheConfigurationAndTheKeys() throws Exception {
        File conf = dir.resolve("etypes.conf").toFile();
        // aes128-cts-hmac-sha1-96 and rc4-hmac are known names; no-such-type is dropped without an
        // error.
        Files.writeString(conf.toPath(), "[libdefaults]\n default_tkt_enctypes = aes128-cts-hmac-sha1-96 rc4-hmac no-such-type\n");
        System.setProperty("java.security.krb5.conf", conf.getPath());
        assertArrayEquals(new int[] {17, 23}, EncryptionTypes.getDefaults("default_tkt_enctypes"));
        // A setting missing from the file gives the built-in list 18, 17, 16, 23, 3, 1.
        assertArrayEquals(new int[] {18, 17, 16, 23, 3, 1}, EncryptionTypes.getDefaults("other"));
        // With keys given, only configured etypes that have a key remain: 17 has no key and 16 is
        // not configured, which leaves 23.
        assertArrayEquals(new int[] {23}, EncryptionTypes.getDefaults("default_tkt_enctypes",
                new EncryptionKey[] {new EncryptionKey(23, new byte[16]), new EncryptionKey(16, new byte[24])}));
        // An empty key array leaves no etype, and that throws.
        assertThrows(KrbException.class, () -> EncryptionTypes.getDefaults("other", new EncryptionKey[0]));
    }

    @Test
    void aSilentKdcEndsInAnIOException() throws Exception {
        File conf = dir.resolve("silent.conf").toFile();
        // The short timeout and two retries keep the wait small; the KDC port was just free, so
        // nothing answers on it.
        Files.writeString(conf.toPath(), "[libdefaults]\n kdc_timeout = 200\n max_retries = 2\n"
                + "[realms]\n EXAMPLE.COM = {\n  kdc = 127.0.0.1:" + freeUdpPort() + "\n }\n");
        System.setProperty("java.security.krb5.conf", conf.getPath());
        KrbAsReqBuilder builder = new KrbAsReqBuilder(new PrincipalName("alice@EXAMPLE.COM"), "alicepw".toCharArray());
        assertThrows(IOException.class, () -> tgt(builder));
    }

    @Test
    void dnsNamesTheKdcsOfARealmTheConfigurationDoesNot() throws Exception {
        File conf = dir.resolve("dns.conf").toFile();
        Files.writeString(conf.toPath(), "[libdefaults]\n default_realm = EXAMPLE.COM\n");
        System.setProperty("java.security.krb5.conf", conf.getPath());
        int dead = freeUdpPort();
        try (DatagramSocket dns = new DatagramSocket(0, InetAddress.getLoopbackAddress());
                DatagramSocket tcpOnly = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // The dead port gets priority 10 and the real KDC priority 1.
            Thread responder = new Thread(() -> answerSrv(dns, "_udp", new int[][] {{10, dead}, {1, kdc.port}}));
            responder.setDaemon(true);
            responder.start();
            System.setProperty("java.naming.provider.url", "dns://127.0.0.1:" + dns.getLocalPort());
            // Records come back ordered by priority, lowest first: the KDC at priority 1 comes
            // before the dead port at 10, both under the name localhost.
            assertArrayEquals(new String[] {"localhost:" + kdc.port, "localhost:" + dead},
                    KrbServiceLocator.getKerberosService("EXAMPLE.COM"));
            // The configuration has no [realms] section, so the exchange finds the KDC the same
            // way and succeeds.
            assertEquals("alice@EXAMPLE.COM", tgt(password("alice", "alicepw")).getCreds().getClient().toString());

            Thread tcpResponder = new Thread(() -> answerSrv(tcpOnly, "_tcp", new int[][] {{1, kdc.port}}));
            tcpResponder.setDaemon(true);
            tcpResponder.start();
            // This server answers only _tcp queries, so the _udp lookup gets NXDOMAIN, and the
            // single TCP record is what comes back.
            System.setProperty("java.naming.provider.url", "dns://127.0.0.1:" + tcpOnly.getLocalPort());
            assertArrayEquals(new String[] {"localhost:" + kdc.port}, KrbServiceLocator.getKerberosService("EXAMPLE.COM"));
        }
    }

    /**
     * Binds an ephemeral UDP port and closes it again, returning the number; nothing reserves the
     * port afterwards.
     */
    static int freeUdpPort() throws IOException {
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Answers each query for _kerberos.{protocol} with SRV records {priority, port} naming localhost, others with NXDOMAIN. */
    static void answerSrv(DatagramSocket socket, String protocol, int[][] records) {
        // 512 bytes is the classic size limit of a DNS message over UDP, enough for these queries
        // and replies.
        byte[] buffer = new byte[512];
        try {
            while (true) {
                DatagramPacket query = new DatagramPacket(buffer, buffer.length);
                socket.receive(query);
                ByteBuffer in = ByteBuffer.wrap(buffer, 0, query.getLength());
                // The question name starts after the 12-byte header and is a run of
                // length-prefixed labels ending in a zero byte.
                int end = 12;
                while (buffer[end] != 0) {
                    end += buffer[end] + 1;
                }
                // Skips the zero byte plus the 2-byte type and 2-byte class: 1 + 2 + 2 = 5, so end
                // lands just past the question.
                end += 5;
                // The question bytes, read as text, contain label text such as _udp when that
                // protocol is asked for.
                boolean known = new String(buffer, 12, end - 12).contains(protocol);
                ByteBuffer out = ByteBuffer.allocate(512);
                // The header carries the query's id and flags 0x8180 for an answer or 0x8183 for
                // NXDOMAIN. Then come one question and the answer count, with the authority and
                // additional counts written as one zero int.
                out.putShort(in.getShort(0)).putShort((short) (known ? 0x8180 : 0x8183)).putShort((short) 1)
                        .putShort((short) (known ? records.length : 0)).putInt(0);
                out.put(buffer, 12, end - 12);
                for (int i = 0; known && i < records.length; i++) {
                    // Each answer points back to the question name at offset 12 (0xC00C), with
                    // type 33 (SRV), class 1 and TTL 60. Its body is 17 bytes: 2 each for
                    // priority, weight 0 and port, then localhost as one 9-byte label with its
                    // length byte and terminator, so 6 + 11 = 17.
                    out.putShort((short) 0xC00C).putShort((short) 33).putShort((short) 1).putInt(60)
                            .putShort((short) 17).putShort((short) records[i][0]).putShort((short) 0)
                            .putShort((short) records[i][1]).put((byte) 9).put("localhost".getBytes()).put((byte) 0);
                }
                // Sends only the bytes written so far, out.position(), back to the address the
                // query came from.
                socket.send(new DatagramPacket(out.array(), out.position(), query.getSocketAddress()));
            }
        } catch (IOException e) {
            // the socket is closed
        }
    }
}
