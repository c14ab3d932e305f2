/*
 * Checks how Config reads a krb5.conf named by the java.security.krb5.conf property, and how
 * Krb5RealmUtil falls back when that file is missing. Each test sets system properties, and the
 * after-each step clears them so that a path or realm set in one test does not leak into the next.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.Config;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Krb5RealmUtilTest {

    @TempDir
    Path dir;

    @AfterEach
    void clear() {
        System.clearProperty("java.security.krb5.conf");
        System.clearProperty("java.security.krb5.realm");
    }

    @Test
    void configReadsTheFileNamed() throws Exception {
        Path conf = dir.resolve("krb5.conf");
        // The realm has two kdc lines, which build a list in file order, while the kdc inside the
        // nested auth_to_local_names block is left out of it.
        Files.writeString(conf, "# test\n[libdefaults]\n  default_realm = EXAMPLE.COM\n  kdc_timeout = 3000\n"
                + "[realms]\n  EXAMPLE.COM = {\n    kdc = kdc1.example.com:88\n"
                + "    auth_to_local_names = {\n      kdc = not.a.kdc\n    }\n    kdc = kdc2.example.com\n  }\n"
                + "[domain_realm]\n  .example.com = EXAMPLE.COM\n");
        System.setProperty("java.security.krb5.conf", conf.toString());
        Config config = Config.getInstance();
        assertEquals("EXAMPLE.COM", config.getDefaultRealm());
        assertEquals("3000", config.getDefault("kdc_timeout", "libdefaults"));
        assertArrayEquals(new String[] {"kdc1.example.com:88", "kdc2.example.com"}, config.getKDCList("EXAMPLE.COM"));
        assertNull(config.getKDCList("OTHER.COM"));
        // The file has no setting for addresses, so useAddresses is false.
        assertFalse(config.useAddresses());
        // The new default realm is seen by a later getInstance.
        config.resetDefaultRealm("OTHER.COM");
        assertEquals("OTHER.COM", Config.getInstance().getDefaultRealm());
        // its section names are hidden: no mapping is found
        assertNull(Krb5RealmUtil.mapHostToRealm("db.example.com"));
    }

    @Test
    void aMissingFileIsAnEmptyConfiguration() throws Exception {
        System.setProperty("java.security.krb5.conf", dir.resolve("none.conf").toString());
        assertNull(Config.getInstance().getDefault("default_realm", "libdefaults"));
        assertThrows(KrbException.class, () -> Config.getInstance().getDefaultRealm());
        // Where Config throws, getDefaultRealmString returns null instead, and it takes the
        // java.security.krb5.realm property once that is set.
        assertNull(Krb5RealmUtil.getDefaultRealmString());
        System.setProperty("java.security.krb5.realm", "PROPERTY.REALM");
        assertEquals("PROPERTY.REALM", Krb5RealmUtil.getDefaultRealmString());
    }
}
