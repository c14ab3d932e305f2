/*
 * Checks the credential cache reader and CCacheWriter against cache files from MIT's kinit and
 * kvno, which are bundled as resources and copied into a temporary directory before being opened
 * by path. Read tests look up the principal, the default credential and a service credential, and
 * check option matching in acquireCredential. Write tests build credentials with a helper that
 * borrows the ticket of an MIT credential, write them in each format version and read them back.
 * The last test works with the default cache named by KRB5CCNAME, the same file KinitTest uses,
 * and deletes it at the end.
 */
package com.ibm.security.krb5.internal.ccache;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.AuthorizationData;
import com.ibm.security.krb5.internal.AuthorizationDataEntry;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.LoginOptions;
import com.ibm.security.krb5.internal.TicketFlags;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CredentialsCacheTest {

    /**
     * JUnit gives each test method its own directory, so the copies and caches one test writes
     * never meet another's.
     */
    @TempDir
    Path dir;

    /** A cache file written by MIT's kinit and kvno, copied to a file of the test. */
    String mitCache(String version) throws IOException {
        // The copy drops the .ccache suffix, and replacing an existing file is allowed because one
        // test may ask for the same version twice, as readsTheCachesOfAnotherImplementation does
        // with v4.
        Path file = dir.resolve("mit-" + version);
        try (InputStream in = getClass().getResourceAsStream("mit-" + version + ".ccache")) {
            Files.copy(in, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        return file.toString();
    }

    static PrincipalName name(String name) throws Exception {
        return new PrincipalName(name);
    }

    /**
     * Builds credentials for alice with fixed contents: a 32-byte key of type 18, three set flags,
     * one address, one authorization entry and the model's ticket, so the ticket bytes are real.
     * Times are derived from authTime in milliseconds: with 1_700_000_000_000 the second time is
     * 1_700_000_001_000 and endTime is 1_700_003_600_000, one hour later.
     */
    static CCacheCredentials credentials(CCacheCredentials model, String server, long authTime) throws Exception {
        boolean[] flags = new boolean[12];
        flags[1] = flags[8] = flags[11] = true;
        return new CCacheCredentials(name("alice@EXAMPLE.COM"), name(server),
                new EncryptionKey(18, new byte[32]), new KerberosTime(authTime), new KerberosTime(authTime + 1000),
                new KerberosTime(authTime + 3_600_000), null, false, new TicketFlags(flags),
                new HostAddresses(new HostAddress[] {new HostAddress(2, new byte[] {127, 0, 0, 1})}),
                new AuthorizationData(new AuthorizationDataEntry[] {new AuthorizationDataEntry(1, new byte[] {5})}),
                model.ticket, null);
    }

    @Test
    void readsTheCachesOfAnotherImplementation() throws Exception {
        // The same assertions run on both file versions, so each reader path must yield the same
        // principal, TGT and service ticket.
        for (String version : new String[] {"v3", "v4"}) {
            CredentialsCache cache = CredentialsCache.forCacheName(mitCache(version));
            assertEquals("alice@EXAMPLE.COM", cache.getPrincipal().toString());
            CCacheCredentials tgt = cache.getDefaultCredential();
            assertEquals("krbtgt/EXAMPLE.COM@EXAMPLE.COM", tgt.serverName.toString());
            assertEquals(17, tgt.key.getEType());
            // The service is looked up by a name without a realm plus the TGT's realm, and the
            // result prints with that realm appended.
            CCacheCredentials service = cache.findCredential(name("host/server.example.com"), tgt.serverRealm);
            assertEquals("host/server.example.com@EXAMPLE.COM", service.serverName.toString());
            // the service ticket is renewable, not forwardable
            LoginOptions options = new LoginOptions();
            options.set(KDCOptions.RENEWABLE, true);
            // acquireCredential returns the very cached object when the requested options are met,
            // and null once forwardable is also asked for.
            assertSame(service, cache.acquireCredential(options, name("host/server.example.com"), tgt.serverRealm));
            options.set(KDCOptions.FORWARDABLE, true);
            assertNull(cache.acquireCredential(options, name("host/server.example.com"), tgt.serverRealm));
        }
        // fromStream reads the same file with the principal supplied by the caller, and finds both
        // the TGT and the service ticket.
        try (InputStream in = new FileInputStream(mitCache("v4"))) {
            assertEquals(2, CredentialsCache.fromStream(name("alice@EXAMPLE.COM"), in).getCredentials().length);
        }
        // a header entry of a kind this reader doesn't know is skipped whole
        byte[] cache = Files.readAllBytes(Path.of(mitCache("v4")));
        cache[5] = 2;
        assertEquals(2, CredentialsCache.fromStream(name("alice@EXAMPLE.COM"), new ByteArrayInputStream(cache))
                .getCredentials().length);
    }

    @Test
    void writtenCachesReadBackInEachVersion() throws Exception {
        // Only this MIT credential's ticket is used; every other field comes from the helper.
        CCacheCredentials model = CredentialsCache.forCacheName(mitCache("v4")).getDefaultCredential();
        CCacheCredentials written = credentials(model, "krbtgt/EXAMPLE.COM@EXAMPLE.COM", 1_700_000_000_000L);
        // Each of the four versions 0x0501 to 0x0504 is written, reopened by path and must report
        // its own version.
        for (int version = 0x0501; version <= 0x0504; version++) {
            File file = dir.resolve("v" + version).toFile();
            // Closing the writer at the end of the block completes the file before forCacheName
            // reopens it; the principal goes in before the credentials.
            try (CCacheWriter out = new CCacheWriter(new FileOutputStream(file), version)) {
                out.writePrincipal(name("alice@EXAMPLE.COM"));
                out.writeCredentials(written);
            }
            CredentialsCache cache = CredentialsCache.forCacheName(file.getPath());
            assertEquals(version, cache.version);
            assertEquals("alice@EXAMPLE.COM", cache.getPrincipal().toString());
            CCacheCredentials read = cache.getCredentials()[0];
            assertEquals("krbtgt/EXAMPLE.COM@EXAMPLE.COM", read.serverName.toString());
            assertArrayEquals(written.key.getBytes(), read.key.getBytes());
            assertEquals(written.endTime.getTime(), read.endTime.getTime());
            // renewTill comes back as 0 in every version, not as null.
            assertEquals(0, read.renewTill.getTime());
            assertArrayEquals(written.flags.toBooleanArray(), read.flags.toBooleanArray());
            assertArrayEquals(new byte[] {127, 0, 0, 1}, read.caddr.getAddresses()[0].getAddress());
            assertArrayEquals(new byte[] {5}, read.authData.getEntries()[0].getData());
            // The ticket must survive the round trip byte for byte.
            assertArrayEquals(model.ticket.asn1Encode(), read.ticket.asn1Encode());
        }
    }

    @Test
    void theWriterLaysOutThePrincipalAsMitDoes() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (CCacheWriter out = new CCacheWriter(bytes, 0x0503)) {
            out.writePrincipal(name("alice@EXAMPLE.COM"));
        }
        byte[] mit = Files.readAllBytes(Path.of(mitCache("v3")));
        // Only a prefix as long as the written principal is compared: the MIT v3 file must begin
        // with exactly the bytes the writer produced for version 0x0503.
        assertArrayEquals(Arrays.copyOf(mit, bytes.size()), bytes.toByteArray());
        // version 0x0501 has no name type and counts the realm
        bytes.reset();
        try (CCacheWriter out = new CCacheWriter(bytes, 0x0501)) {
            out.writePrincipal(name("alice@EXAMPLE.COM"));
        }
        // The six bytes are the version 0x0501 as 5 and 1, then a four-byte count of 2: the one
        // component alice plus the realm.
        assertArrayEquals(new byte[] {5, 1, 0, 0, 0, 2}, Arrays.copyOf(bytes.toByteArray(), 6));
    }

    @Test
    void anUnknownVersionIsRefused() {
        // Bytes 5 and 7 form version 0x0507, above the 0x0501 to 0x0504 range the other tests
        // accept.
        byte[] data = {5, 7, 0, 0};
        assertThrows(IOException.class,
                () -> CredentialsCache.fromStream(null, new ByteArrayInputStream(data)));
    }

    @Test
    void openedCachesTakeCredentialsAndAreDestroyed() throws Exception {
        CCacheCredentials model = CredentialsCache.forCacheName(mitCache("v4")).getDefaultCredential();
        String path = dir.resolve("cache").toString();
        // The cache is checked below through a separate instance from forCacheName, so the
        // assertions see only what reached the file.
        CredentialsCache cache = CredentialsCache.openCache(name("alice@EXAMPLE.COM"), path);
        cache.addCredential(credentials(model, "krbtgt/EXAMPLE.COM@EXAMPLE.COM", 1_000_000_000_000L));
        cache.addCredential(credentials(model, "host/server.example.com@EXAMPLE.COM", 1_000_000_000_000L));
        // a newer ticket for the same service replaces the older
        cache.addCredential(credentials(model, "krbtgt/EXAMPLE.COM@EXAMPLE.COM", 1_100_000_000_000L));
        cache.readCache();

        CredentialsCache read = CredentialsCache.forCacheName(path);
        // Three additions leave two credentials because the later TGT, with authTime
        // 1_100_000_000_000, took the first one's place; the default credential's time shows which
        // one was kept.
        assertEquals(2, read.getCredentials().length);
        assertEquals(1_100_000_000_000L, read.getDefaultCredential().time.getTime());
        assertNotNull(read.findCredential(name("host/server.example.com"), cache.realm));
        // destroy removes the cache file itself.
        read.destroy();
        assertFalse(new File(path).exists());
    }

    @Test
    void theDefaultCacheIsTheOneKrb5ccnameNames() throws Exception {
        // the build sets KRB5CCNAME for the tests
        String path = CredentialsCache2.getDefaultCachePath();
        // The paths are compared in canonical form, so a relative KRB5CCNAME still matches.
        assertEquals(new File(System.getenv("KRB5CCNAME")).getCanonicalPath(), path);
        // fromPrincipal creates a cache for bob at the default path; getDefault2 and forPrincipal
        // then open that same file.
        CredentialsCache.fromPrincipal(name("bob@EXAMPLE.COM"));
        assertEquals("bob@EXAMPLE.COM", CredentialsCache.getDefault2().getPrincipal().toString());
        assertEquals("bob@EXAMPLE.COM", CredentialsCache.forPrincipal(name("bob@EXAMPLE.COM")).getPrincipal().toString());
        // forPrincipalAndName gives null because the cache at this path belongs to bob, not carol.
        assertNull(CredentialsCache.forPrincipalAndName(name("carol@EXAMPLE.COM"), path));
        // The default cache is shared with KinitTest, which reads the same KRB5CCNAME, so it is
        // removed here.
        new File(path).delete();
    }
}
