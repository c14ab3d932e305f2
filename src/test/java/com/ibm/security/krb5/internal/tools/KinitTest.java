/*
 * Runs Kinit against a LocalKdc holding alice and bob, whose passwords are their names followed by
 * pw; the KDC is started once for the class in a shared temporary directory. One test calls
 * Kinit.main in this JVM and reads the cache named by KRB5CCNAME. Another starts Kinit in a child
 * JVM without KRB5CCNAME, feeds the password on standard input, and checks the exit status, the
 * output and the cache at the default path. KinitOptions' realm override is checked directly.
 */
package com.ibm.security.krb5.internal.tools;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.LocalKdc;
import com.ibm.security.krb5.internal.ccache.CredentialsCache;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KinitTest {

    /**
     * Static, so one directory lives for the whole class and holds the KDC's files, its krb5
     * configuration and the child process's default cache.
     */
    @TempDir
    static Path dir;
    static LocalKdc kdc;

    @BeforeAll
    static void start() throws Exception {
        kdc = new LocalKdc(dir.toFile());
        kdc.addPrincipal("alice@EXAMPLE.COM", "alicepw");
        kdc.addPrincipal("bob@EXAMPLE.COM", "bobpw");
    }

    @AfterAll
    static void stop() throws Exception {
        kdc.close();
    }

    @Test
    void storesTheTicketGrantingTicketInTheCacheKrb5ccnameNames() throws Exception {
        // The property stays set for the rest of this JVM.
        System.setProperty("java.security.krb5.conf", kdc.krb5Conf.getPath());
        String path = System.getenv("KRB5CCNAME");
        // Both logins succeed because the passwords match those added in start; bob's run replaces
        // alice's cache, which must then hold bob and exactly one credential.
        for (String name : new String[] {"alice", "bob"}) {
            Kinit.main(new String[] {name + "@EXAMPLE.COM", name + "pw"});
            CredentialsCache cache = CredentialsCache.forCacheName(path);
            assertEquals(name + "@EXAMPLE.COM", cache.getPrincipal().toString());
            assertEquals(1, cache.getCredentials().length);
            assertNotNull(cache.getDefaultCredential());
        }
        // Deleting the file keeps it from CredentialsCacheTest, which uses the same KRB5CCNAME
        // path.
        new File(path).delete();
    }

    @Test
    void aRealmOverrideIsTheRealm() throws Exception {
        // The realm comes from the principal until setRealmOverride replaces it.
        KinitOptions options = new KinitOptions(new String[] {"alice@EXAMPLE.COM"});
        assertEquals("EXAMPLE.COM", options.getRealm());
        options.setRealmOverride("OTHER.COM");
        assertEquals("OTHER.COM", options.getRealm());
    }

    /** Kinit in a process of its own, without KRB5CCNAME: its exit status, what it printed. */
    static String[] run(String input, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Djava.security.krb5.conf=" + kdc.krb5Conf,
                "-Duser.home=" + dir, "-Duser.name=cache", Kinit.class.getName()));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // Without KRB5CCNAME the child uses that default path instead of the build's cache.
        builder.environment().remove("KRB5CCNAME");
        Process process = builder.start();
        process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        // Closing standard input lets a child that waits for a password see end of input when none
        // is given.
        process.getOutputStream().close();
        // The output, with standard error merged in, is read to the end before waitFor, so a child
        // that fills the pipe can't block while the test waits.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new String[] {String.valueOf(process.waitFor()), output};
    }

    @Test
    void readsThePasswordFromStandardInputAndReportsFailures() throws Exception {
        String[] ok = run("alicepw\n", "alice@EXAMPLE.COM");
        assertEquals("0", ok[0], ok[1]);
        // the default path: the home directory and the user's name
        assertEquals("alice@EXAMPLE.COM",
                CredentialsCache.forCacheName(dir.resolve("cache").toString()).getPrincipal().toString());

        // With the password as a second argument and nothing on standard input, the wrong password
        // ends with status 1 and the decryption error in the output.
        String[] wrong = run("", "alice@EXAMPLE.COM", "wrong");
        assertEquals("1", wrong[0]);
        assertTrue(wrong[1].contains("Integrity check on decrypted field failed"), wrong[1]);
        // without a realm, KinitOptions' error: its text is hidden
        assertEquals("1", run("", "alice", "alicepw")[0]);
    }
}
