package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Kerberos configuration: the krb5.conf named by the system property
 * java.security.krb5.conf, else by the environment variable KRB5_CONFIG,
 * else /etc/krb5.conf. A missing file is an empty configuration.
 */
public class Config {

    private static Config instance;

    private final String path;
    // "section/name" and, inside { } groups, "section/group/name" or "section/group/inner/name", to their values in order
    private final Map<String, List<String>> values = new HashMap<>();
    private String defaultRealm;

    /**
     * A missing file gives an empty configuration but keeps the path, so getInstance does not try
     * to read it again for the same path.
     */
    private Config(String path) throws KrbException {
        this.path = path;
        List<String> lines;
        try {
            lines = Files.readAllLines(Paths.get(path));
        } catch (NoSuchFileException e) {
            return;
        } catch (IOException e) {
            throw new KrbException("Can't read the Kerberos configuration " + path + ": " + e, true);
        }
        String section = "";
        String group = null;
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                section = line.substring(1, line.length() - 1).trim();
                group = null;
            } else if (line.startsWith("}")) {
                // Closing a brace drops the innermost group: "a/b" becomes "a" and "a" becomes
                // null. A stray } outside any group leaves group null.
                group = group == null || group.indexOf('/') < 0 ? null : group.substring(0, group.lastIndexOf('/'));
            } else if (line.indexOf('=') > 0) {
                String name = line.substring(0, line.indexOf('=')).trim();
                // Only the first = splits, so "x = a=b" stores "a=b".
                String value = line.substring(line.indexOf('=') + 1).trim();
                if (value.equals("{")) {
                    // For example, under [realms], "R1 = {" then "kdc = h:88" stores h:88 under
                    // "realms/R1/kdc".
                    group = group == null ? name : group + "/" + name;
                } else {
                    String key = section + "/" + (group == null ? "" : group + "/") + name;
                    // A repeated name appends, so the values stay in file order.
                    values.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
                }
            }
        }
    }

    /** The configuration of the krb5.conf in force, read again when another file is named. */
    public static synchronized Config getInstance() throws KrbException {
        String path = System.getProperty("java.security.krb5.conf");
        if (path == null) {
            path = System.getenv("KRB5_CONFIG");
        }
        if (path == null) {
            path = "/etc/krb5.conf";
        }
        // Cached by path only. A change to the same file is not read again, and a new instance
        // drops any realm set by resetDefaultRealm.
        if (instance == null || !instance.path.equals(path)) {
            instance = new Config(path);
        }
        return instance;
    }

    /** The first value of the name in the section, or null. */
    public String getDefault(String name, String section) {
        List<String> list = values.get(section + "/" + name);
        // When a name repeats, the first value in the file wins.
        return list == null ? null : list.get(0);
    }

    /** The KDCs the [realms] section names for the realm, as host or host:port, or null. */
    public String[] getKDCList(String realm) {
        List<String> list = values.get("realms/" + realm + "/kdc");
        return list == null ? null : list.toArray(new String[0]);
    }

    public String getDefaultRealm() throws KrbException {
        String realm = defaultRealm != null ? defaultRealm : getDefault("default_realm", "libdefaults");
        if (realm == null) {
            throw new KrbException("No default realm in the Kerberos configuration " + path, true);
        }
        return realm;
    }

    /** Makes the realm the default realm from now on. */
    public void resetDefaultRealm(String realm) {
        defaultRealm = realm;
    }

    /** True when requests carry the host's addresses: [libdefaults] noaddresses = false. */
    public boolean useAddresses() {
        // An absent value, or any value but false, means no addresses.
        return "false".equalsIgnoreCase(getDefault("noaddresses", "libdefaults"));
    }
}
