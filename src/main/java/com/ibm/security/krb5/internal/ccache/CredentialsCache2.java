/*
 * Keeps Kerberos credentials in a cache file. The static factories resolve a path from an explicit
 * name or the default lookup, then either load an existing file or write a new one holding only
 * the principal. Loading runs readFrom over a CCacheInputStream, and writing uses CCacheWriter
 * with the version tag chosen in save. Credentials live in the inherited in-memory list:
 * addCredential edits it, lookups scan a copy of it, and readCache writes the principal and every
 * listed credential back to cachePath. Only save and readCache are synchronized on the instance.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;

public class CredentialsCache2
        extends CredentialsCache
        implements CCacheReadable {

    /**
     * Canonical path of the backing file; the stream constructor leaves it null.
     */
    String cachePath;

    private CredentialsCache2() {
    }

    /** A cache read from a stream; it has no file. */
    CredentialsCache2(PrincipalName principalName, InputStream is) throws IOException, KrbException {
        // The principal is set before the stream is read, so readFrom starts from the given name.
        principal = principalName;
        readFrom(new CCacheInputStream(is));
    }

    /**
     * Returns null when no path resolves, the file is absent, or reading fails; a null cacheName
     * selects getDefaultCachePath, and any other name must pass canonicalizePath.
     */
    public static CredentialsCache2 getCache(PrincipalName principalName, String cacheName) {

        try {
            CredentialsCache2 credentialsCache = new CredentialsCache2();
            if (cacheName == null) {
                credentialsCache.cachePath = getDefaultCachePath();
                if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                    (new Krb5Debug(strings[11] + Thread.currentThread().getName() + strings[9])).out(Krb5Debug.CCACHE, strings[10] + credentialsCache.cachePath);
                }
            } else {
                credentialsCache.cachePath = canonicalizePath(cacheName);
            }

            // An existing file is needed here, so a missing cache yields null instead of an empty
            // cache.
            if (credentialsCache.cachePath == null || !(new File(credentialsCache.cachePath)).exists()) {

                return null;
            }
            if (principalName != null) {
                credentialsCache.principal = principalName;
                credentialsCache.realm = principalName.getRealm();
            }
            // try-with-resources closes the stream even when readFrom throws.
            try (CCacheInputStream cCacheInputStream = new CCacheInputStream(new FileInputStream(credentialsCache.cachePath))) {
                credentialsCache.readFrom(cCacheInputStream);
            }
            return credentialsCache;

        } catch (IOException e) {

            // Both failure kinds are printed and fall through to the final null return.
            System.out.println(e);
        } catch (KrbException e) {
            System.out.println(e);
        }
        return null;
    }


    public static CredentialsCache2 getDefault3() {
        return getCache(null, null);
    }


    /**
     * Unlike getCache there is no default-path fallback: a null or unresolvable name gives null.
     * An existing file at the path is overwritten by save.
     */
    static CredentialsCache2 createCache(PrincipalName principalName, String cacheName) {
        try {
            CredentialsCache2 credentialsCache = new CredentialsCache2();
            credentialsCache.cachePath = canonicalizePath(cacheName);
            if (credentialsCache.cachePath == null) {
                return null;
            }
            credentialsCache.save(principalName, credentialsCache.cachePath);
            return credentialsCache;
        } catch (IOException e) {

            return null;
        } catch (KrbException e) {
            return null;
        }
    }


    /**
     * The default path is used without the canonicalizePath check that createCache applies.
     */
    static CredentialsCache2 createDefaultCache(PrincipalName principalName) {
        try {
            CredentialsCache2 credentialsCache = new CredentialsCache2();
            credentialsCache.cachePath = getDefaultCachePath();
            credentialsCache.save(principalName, credentialsCache.cachePath);
            return credentialsCache;
        } catch (IOException e) {

            return null;
        } catch (KrbException e) {
            return null;
        }
    }


    boolean fileExists(String path) {
        if ((new File(path)).exists())
            return true;
        return false;
    }


    /**
     * Resets the principal and realm, picks a version tag from configuration, writes a file
     * holding only the principal, then reloads this object from that file.
     */
    synchronized void save(PrincipalName principalName, String path) throws IOException, KrbException {
        this.principal = principalName;
        this.realm = this.principal.getRealm();
        int fileVersion = -1;
        try {
            // A non-numeric value makes parseInt throw, and the catch below turns that into -1
            // like a missing value.
            String configuredVersion = Config.getInstance().getDefault(strings[15], strings[13]);
            if (configuredVersion != null) {
                fileVersion = Integer.parseInt(configuredVersion);
                // Only 1 to 4 are accepted; 0 or 5, for example, fall back to -1.
                if (fileVersion < 1 || fileVersion > 4) {
                    if (Krb5Debug.on(Krb5Debug.CCACHE))
                        (new Krb5Debug(strings[21] + Thread.currentThread().getName() + strings[16])).out(Krb5Debug.CCACHE, strings[14] + fileVersion);
                    fileVersion = -1;
                }
            }
        } catch (Exception exception) {
            fileVersion = -1;
        }

        // the file version tag is 0x0500 plus the configured version, 0x0503 when none is valid
        if (fileVersion == -1) {
            if (Krb5Debug.on(Krb5Debug.CCACHE))
                (new Krb5Debug(strings[17] + Thread.currentThread().getName() + strings[20])).out(Krb5Debug.CCACHE, strings[18]);

            this.version = 1283;
        } else {
            if (Krb5Debug.on(Krb5Debug.CCACHE))
                (new Krb5Debug(strings[22] + Thread.currentThread().getName() + strings[19])).out(Krb5Debug.CCACHE, strings[12] + fileVersion);

            // For example, a configured 4 gives 1280 + 4 = 1284, which is 0x0504.
            this.version = fileVersion + 1280;
        }

        // FileOutputStream truncates any existing file, so earlier credentials in it are
        // discarded.
        try (CCacheWriter cCacheWriter = new CCacheWriter(new FileOutputStream(path), this.version)) {
            cCacheWriter.writePrincipal(this.principal);
        }

        // Reading the file back makes the in-memory state match exactly what was written.
        try (CCacheInputStream cCacheInputStream = new CCacheInputStream(new FileInputStream(path))) {
            readFrom(cCacheInputStream);
        }

    }


    /**
     * Keeps at most the newest entry per server: older matching entries are removed and the new
     * one added once. If every matching entry is newer, the new credentials are dropped.
     */
    @Override
    public void addCredential(CCacheCredentials newCredentials) {
        if (this.credentials.isEmpty()) {
            this.credentials.addElement(newCredentials);
        } else {
            boolean found = false;
            boolean replaced = false;
            for (int i = 0; i < this.credentials.size(); i++) {
                CCacheCredentials cCacheCredentials = (CCacheCredentials) this.credentials.elementAt(i);
                // A match needs the same number of name components, each equal ignoring case, and
                // the realm equal ignoring case.
                if (namesMatch(newCredentials.serverName.getNameStrings(), cCacheCredentials.serverName.getNameStrings()) && newCredentials.serverName.getRealmString().equalsIgnoreCase(cCacheCredentials.serverName.getRealmString())) {

                    found = true;
                    // keep only the newer of two entries for the same principal
                    if (newCredentials.time.getTime() >= cCacheCredentials.time.getTime()) {
                        if (Krb5Debug.on(Krb5Debug.CCACHE))
                            (new Krb5Debug(strings[26] + Thread.currentThread().getName() + strings[25])).out(Krb5Debug.CCACHE, strings[23]);

                        // Decrementing i keeps the loop on the element that shifts into the
                        // removed slot.
                        this.credentials.removeElementAt(i--);
                        replaced = true;
                    }
                }
            }
            // Several older duplicates may be removed, but the new entry is appended only once.
            if (replaced) {
                this.credentials.addElement(newCredentials);
            }
            if (!found) {

                if (Krb5Debug.on(Krb5Debug.CCACHE))
                    (new Krb5Debug(strings[28] + Thread.currentThread().getName() + strings[24])).out(Krb5Debug.CCACHE, strings[27]);


                this.credentials.addElement(newCredentials);
            }
        }
    }


    @Override
    public PrincipalName getPrincipal() {

        return this.principal;
    }


    /**
     * Writes the cache rather than reading it: the file at cachePath is truncated and refilled
     * with the principal and then each credential in list order, using the version tag set by
     * save.
     */
    @Override
    public synchronized void readCache() throws IOException, Asn1Exception {
        try (CCacheWriter cCacheWriter = new CCacheWriter(new FileOutputStream(this.cachePath), this.version)) {


            cCacheWriter.writePrincipal(this.principal);


            CCacheCredentials[] credentialsArray = null;
            if ((credentialsArray = getCredentials()) != null) {
                for (int i = 0; i < credentialsArray.length; i++) {
                    cCacheWriter.writeCredentials(credentialsArray[i]);
                }
            }
        }
    }


    /**
     * Component-wise comparison that ignores case; arrays of different length never match.
     */
    boolean namesMatch(String[] names1, String[] names2) {
        if (names1.length != names2.length) {
            return false;
        }
        for (int i = 0; i < names1.length; i++) {
            if (!names1[i].equalsIgnoreCase(names2[i])) {
                return false;
            }
        }
        return true;
    }


    /**
     * Returns null, not an empty array, when no credentials are held. Each call builds a new
     * array, but the credential objects in it are shared with the list.
     */
    @Override
    public CCacheCredentials[] getCredentials() {
        if (this.credentials.isEmpty()) {
            return null;
        }
        CCacheCredentials[] credentialsArray = new CCacheCredentials[this.credentials.size()];

        for (int i = 0; i < this.credentials.size(); i++) {
            credentialsArray[i] = (CCacheCredentials) this.credentials.elementAt(i);
        }
        return credentialsArray;
    }


    /**
     * Returns the first stored entry in list order whose server matches, whose realm string is
     * exactly equal (case matters here, unlike addCredential), and whose flags match the options.
     */
    @Override
    public CCacheCredentials acquireCredential(LoginOptions loginOptions, PrincipalName server, Realm serverRealm) {
        // Without options the flags check is skipped entirely.
        if (loginOptions == null)
            return findCredential(server, serverRealm);

        CCacheCredentials[] credentialsArray = getCredentials();
        if (credentialsArray == null) {
            return null;
        }
        for (int i = 0; i < credentialsArray.length; i++) {

            if (server.match(credentialsArray[i].serverName) &&
                    serverRealm.toString().equals(credentialsArray[i].serverRealm.toString()) &&
                    credentialsArray[i].flags.match(loginOptions)) {


                return credentialsArray[i];
            }
        }
        return null;
    }


    /**
     * Same server and exact-realm test as acquireCredential, without any flag check; the first
     * match wins.
     */
    @Override
    public CCacheCredentials findCredential(PrincipalName server, Realm serverRealm) {
        CCacheCredentials[] credentialsArray = getCredentials();
        if (credentialsArray == null) {
            return null;
        }
        for (int i = 0; i < credentialsArray.length; i++) {

            if (server.match(credentialsArray[i].serverName) &&
                    serverRealm.toString().equals(credentialsArray[i].serverRealm.toString())) {

                return credentialsArray[i];
            }
        }
        return null;
    }


    /**
     * Scans from the end, so the most recently appended qualifying entry wins. An entry qualifies
     * when its server name starts with the stored prefix and its second name component equals its
     * server realm.
     */
    @Override
    public CCacheCredentials getDefaultCredential() {
        CCacheCredentials[] credentialsArray = getCredentials();
        if (credentialsArray == null)
            return null;
        for (int i = credentialsArray.length - 1; i >= 0; i--) {
            if (credentialsArray[i].serverName.toString().startsWith(strings[4]) &&

                    credentialsArray[i].serverName.getNameStrings()[1].equals(credentialsArray[i].serverRealm.toString())) {

                return credentialsArray[i];

            }

        }

        return null;
    }


    /**
     * Clears the in-memory state first; the file is deleted only when the name obtained through
     * CacheNameAction starts with the stored prefix. The result of delete is ignored.
     */
    @Override
    public void destroy() {
        this.credentials = null;
        this.principal = null;
        this.realm = null;
        String cacheName = AccessController.doPrivileged(new CacheNameAction(this));

        if (cacheName != null && cacheName.startsWith(strings[5])) {
            File file = new File(this.cachePath);
            if (file.exists()) {
                file.delete();
                if (Krb5Debug.on(Krb5Debug.CCACHE))
                    (new Krb5Debug(strings[7] + Thread.currentThread().getName() + strings[8])).out(Krb5Debug.CCACHE, strings[6] + this.cachePath);
            }
        }
    }


    public static String getDefaultCachePath() {
        String prefix = strings[3];
        // An environment-supplied path is used only if canonicalizePath accepts it; otherwise the
        // home-based path below is built.
        String path = AccessController.doPrivileged(new CcacheEnvAction());
        if (path != null) {
            path = canonicalizePath(path);
        }

        if (path == null) {
            String userName = AccessController.doPrivileged(new UserNameAction());
            String home = AccessController.doPrivileged(new UserHomeAction());
            // FallbackHomeAction supplies a directory only when the usual home lookup gives null.
            if (home == null)
                home = AccessController.doPrivileged(new FallbackHomeAction());
            String suffix;
            if (userName != null) {
                suffix = "" + userName;
            } else {
                suffix = "";
            }
            // For example, home "/home/u" and user "u" give "/home/u", the separator, the prefix,
            // then "u"; a null user name leaves the prefix alone.
            path = home + File.separator + prefix + suffix;
        }

        if (Krb5Debug.on(Krb5Debug.CCACHE))
            (new Krb5Debug(strings[2] + Thread.currentThread().getName() + strings[1])).out(Krb5Debug.CCACHE, strings[0] + path);
        return path;
    }


    /**
     * Returns the canonical form of path, or null for a null path, an I/O error, or a path whose
     * file is missing and whose parent is not a directory. For example, a not-yet-created file
     * inside an existing directory is accepted, so it can be created later.
     */
    static String canonicalizePath(String path) {
        String canonicalPath = null;
        if (path == null) {
            return null;
        }
        try {
            canonicalPath = (new File(path)).getCanonicalPath();
            if ((new File(canonicalPath)).exists() || (new File((new File(canonicalPath)).getParent())).isDirectory()) {
                return canonicalPath;
            }
            return null;
        } catch (IOException e) {

            return null;
        }
    }

    /**
     * Decoded text indexed throughout the class for debug messages, configuration keys and name
     * prefixes.
     */
    private static final String[] strings;

    // string table, XOR-decoded at class load
    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int key;
                // Each character is XORed with one of five fixed keys chosen by its position
                // modulo 5, so positions 0, 5, 10 and so on share the first key.
                switch (k % 5) {
                    case 0:
                        key = 114;
                        break;
                    case 1:
                        key = 17;
                        break;
                    case 2:
                        key = 38;
                        break;
                    case 3:
                        key = 41;
                        break;
                    default:
                        key = 68;
                        break;
                }
                chars[k] = (char) (chars[k] ^ key);
            }
            // Interning makes equal decoded strings the same shared instance.
            decoded[i] = (new String(chars)).intern();
        }
        strings = decoded;
    }
}
