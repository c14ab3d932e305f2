/*
 * Holds the settings for a command-line ticket request and fills them either from the default
 * credentials cache or from an argument array. The argument constructor walks the array once. It
 * sets the forward, proxiable and renew flags, the cache name, address use, interactive mode and a
 * keytab path. The first unmatched argument becomes the client principal and the second the
 * password. With no principal and no interactive mode, resolveCachePrincipal reads one from an
 * existing cache file, else from a configured client name, and getRealm prefers an explicit
 * override over the principal's realm.
 */
package com.ibm.security.krb5.internal.tools;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.ccache.CCacheInputStream;
import com.ibm.security.krb5.internal.ccache.CredentialsCache2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.AccessController;

class KinitOptions
{
    public boolean useTcp = false;
    /**
     * forwardFlag, renewFlag and proxiableFlag stay 0 unless a matching argument sets them to 1 or
     * -1, so "not given" stays distinct from an explicit on or off.
     */
    public short   forwardFlag  = 0;
    public short   renewFlag    = 0;
    public short   proxiableFlag= 0;
    public boolean verboseFlag  = false;
    public KerberosTime startTime;
    public KerberosTime endTime;
    public String serviceName;
    public String clientName;
    public String ccacheName;
    /**
     * Set from the first unmatched argument or by resolveCachePrincipal; it stays null in
     * interactive mode without a principal argument, or when neither the cache nor the configured
     * client name yields one.
     */
    private PrincipalName principal;
    public String realmOverride;
    /**
     * Taken from the second unmatched argument; a third unmatched argument is rejected.
     */
    String password;
    public boolean renewable;
    /**
     * Starts true; only one matching argument clears it, and nothing sets it back.
     */
    private boolean useAddresses=true;
    private boolean interactive=false;
    /**
     * Assigned at most once, since a second keytab option is rejected before it could overwrite
     * the first.
     */
    private String keytabPath;

    // Encoded strings:
    private static final String[] decodedStrings;
    static {
        // Holds exactly 54 entries, one per table slot, because the loop reads it by table
        // position up to table.length.
        String[] encodedStrings = {
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
        };
        String[] table = new String[54];

        //
        // Decode each string in place with a five-character repeating XOR key
        //
        for (int tablePos = 0; tablePos < table.length; tablePos++)
        {
            String key = encodedStrings[tablePos];
            char[] ch = key.toCharArray();
            int line = ch.length;
            int bytePos = 0;
            while (bytePos < line)
            {
                switch( bytePos % 5 )
                {
                    case 0:
                        ch[bytePos] = (char)(ch[bytePos] ^ 'p');
                        break;
                    case 1:
                        ch[bytePos] = (char)(ch[bytePos] ^ '&');
                        break;
                    case 2:
                        ch[bytePos] = (char)(ch[bytePos] ^ '.');
                        break;
                    case 3:
                        ch[bytePos] = (char)(ch[bytePos] ^ 'a');
                        break;
                    default:
                        ch[bytePos] = (char)(ch[bytePos] ^ 'j');
                        break;
                }
                bytePos++;
            }
            String returnStr = new String(ch);
            // Interning makes equal entries share one instance; all comparisons elsewhere still
            // use equals or equalsIgnoreCase.
            String decodedStr = returnStr.intern();
            table[tablePos] = decodedStr;
        }

        decodedStrings = table;
    }
    /**
     * Uses the default cache path and fails with a runtime error when there is none. The principal
     * then comes from resolveCachePrincipal and may be null.
     */
    public KinitOptions() throws RuntimeException, RealmException {
        // default credentials cache location
        ccacheName = CredentialsCache2.getDefaultCachePath();
        if (ccacheName == null)
        {
            I18NException.throwRuntimeException( decodedStrings[53] );
        }

        // principal from the default cache
        principal=resolveCachePrincipal();

    }

    /**
     * Errors are raised through I18NException with table entries as message arguments, so a bad
     * argument aborts construction part way through.
     */
    public KinitOptions(String[] argv) throws KrbException, RuntimeException, IOException {
        // parse flags and principal
        String clientNameTmp=null;
        // Options are tested in a fixed order, so an argument matching an earlier entry never
        // reaches a later test; anything matching none goes to the principal first, then the
        // password.
        for(int i = 0; i < argv.length; i++)
        {
            if(argv[i].equals(decodedStrings[42]))
                forwardFlag = 1;
            else
                if(argv[i].equals(decodedStrings[39]))
                    forwardFlag = -1;
                else
                    if(argv[i].equals(decodedStrings[47]))
                        proxiableFlag = 1;
                    else
                        if(argv[i].equals(decodedStrings[46]))
                            proxiableFlag = -1;
                        else
                            if(argv[i].equals(decodedStrings[38]))
                                renewFlag = 1;
                            else
                                if(argv[i].equals(decodedStrings[23]))
                                    renewFlag = -1;
                                else
                                {
                                    if(argv[i].equals(decodedStrings[27]))
                                    { // next param is the credentials cache name
                                        if(i + 1 < argv.length && argv[i + 1].startsWith(""))
                                            I18NException.throwIllegalArgumentException( decodedStrings[28] );
                                        else
                                            if(i == argv.length - 1)
                                                I18NException.throwIllegalArgumentException( decodedStrings[31], new String[]{ decodedStrings[45], decodedStrings[30]} );
                                            else
                                            {
                                                // The cache value must begin with a five-character
                                                // prefix equal to a table entry, ignoring case; that
                                                // prefix is dropped, so a twelve-character value
                                                // leaves a seven-character cache name.
                                                if(!argv[i + 1].substring(0, 5).equalsIgnoreCase( decodedStrings[41]))
                                                    I18NException.throwIllegalArgumentException( decodedStrings[48], new String[]{ decodedStrings[22], decodedStrings[20]} );
                                                ccacheName = argv[i + 1].substring(5);
                                                // Skips the value just consumed so it is not parsed
                                                // as an option or principal.
                                                i++;
                                            }
                                    } else
                                        if(argv[i].equals(decodedStrings[40]))
                                            useAddresses = false;
                                        else
                                            if(argv[i].equals(decodedStrings[43]))
                                                interactive = true;
                                            else
                                                if(argv[i].equals(decodedStrings[35]))
                                                {
                                                    if(keytabPath != null)
                                                        I18NException.throwIllegalArgumentException( decodedStrings[32], new String[]{ decodedStrings[25]} );
                                                    else
                                                        if(i + 1 < argv.length)
                                                            keytabPath = argv[++i];
                                                        else
                                                            I18NException.throwIllegalArgumentException( decodedStrings[24], new String[]{ decodedStrings[26]} );
                                                    // Whenever a keytab path is accepted, interactive is
                                                    // also set, which later keeps the constructor from
                                                    // reading a principal from a cache.
                                                    interactive = true;
                                                } else
                                                    if(argv[i].equalsIgnoreCase( decodedStrings[29] ))
                                                    {
                                                        // Printing usage ends the whole JVM with status 0
                                                        // during construction, so no object is returned.
                                                        printUsage();
                                                        System.exit(0);
                                                    } else
                                                        if(clientNameTmp == null)
                                                        {
                                                            clientNameTmp = argv[i];
                                                            try
                                                            {
                                                                // Any failure while parsing the name, not only realm
                                                                // errors, becomes an illegal-argument error that
                                                                // carries the raw text.
                                                                principal = new PrincipalName(clientNameTmp);
                                                            }
                                                            catch(Exception e)
                                                            {
                                                                I18NException.throwIllegalArgumentException( decodedStrings[36], new String[]{ clientNameTmp} );
                                                            }
                                                            // A name without a realm takes the configured
                                                            // default; if the configuration has none either, the
                                                            // argument is rejected.
                                                            if(principal.getRealm() == null)
                                                            {
                                                                String defaultRealm = Config.getInstance().getDefault( decodedStrings[37], decodedStrings[21]);
                                                                if(defaultRealm != null)
                                                                    principal.setRealm(defaultRealm);
                                                                else
                                                                    I18NException.throwIllegalArgumentException( decodedStrings[44] );
                                                            }
                                                        } else
                                                            if(password == null)
                                                                password = argv[i];
                                                            else
                                                                I18NException.throwIllegalArgumentException( decodedStrings[34] );
                                }
        }

        // Only a non-interactive run falls back to the cache; an interactive run without a
        // principal argument leaves principal null.
        if(principal == null)
        {
            if(!interactive)
            {
                principal = resolveCachePrincipal();
            }
        }
        // ccacheName is set earlier only by the cache option, so in other cases the default path
        // is used here and its absence is fatal.
        if(ccacheName == null)
        {
            ccacheName = CredentialsCache2.getDefaultCachePath();
            if (ccacheName == null)
            {
                I18NException.throwRuntimeException(decodedStrings[33]);
            }
        }
    }

    /**
     * Stores the value as given, with no check; getRealm returns it ahead of the principal's
     * realm.
     */
    public void setRealmOverride(String realmOverride) throws RealmException {
        this.realmOverride = realmOverride;
    }

    /**
     * Returns the override, else the principal's realm string, else null when there is no
     * principal.
     */
    public String getRealm()
    {
        if(realmOverride != null)
            return realmOverride;
        String realm = null;
        if(principal != null)
            realm = principal.getRealmString();
        return realm;
    }

    /**
     * Returns null right away when the configuration reports an error for the default realm,
     * before any file is opened.
     */
    PrincipalName resolveCachePrincipal() {
        String defaultRealm;
        try {
            defaultRealm = Config.getInstance().getDefaultRealm();
        } catch (KrbException ke) {
            return null;
        }

        PrincipalName cachePrincipal = null;
        // The cache name is read by a SystemPropertyReader run as a privileged action, so the read
        // uses this class's permissions, not the caller's.
        String readCcacheName = (String)AccessController.doPrivileged(
                new SystemPropertyReader(this));
        if (readCcacheName != null) {
            // Only values of at least five characters are checked for the prefix, which keeps
            // substring(0, 5) in range; shorter values are used whole.
            if (readCcacheName.length() >= 5) {
                if (readCcacheName.substring(0, 5).equalsIgnoreCase( decodedStrings[52] )) {
                    readCcacheName = readCcacheName.substring( 5 );
                }
            }

            // A null result skips the cache read and leads to the configured-name fallback below.
            readCcacheName = canonicalExistingPath( readCcacheName );

            // see if there is a usable ccache file
            if (readCcacheName != null) {
                // try-with-resources closes the stream whether the read succeeds or throws.
                try (CCacheInputStream cis = new CCacheInputStream
                            (new FileInputStream( readCcacheName ))) {
                    // The leading short is the cache format version; for 0x0504 a configuration
                    // section comes before the principal and must be read past first.
                    int format_version = cis.readShortAndStore();
                    if (format_version == 0x0504) {
                        cis.readConfig();
                    }
                    cachePrincipal = cis.readPrincipal();
                    String ccRealm = cachePrincipal.getRealmString();

                    // If ccache principal contains no realm, set it
                    // to the default realm
                    if (ccRealm == null) {
                        cachePrincipal.setRealm( defaultRealm );
                    } else if (!ccRealm.equals( defaultRealm )) {
                        // if cache contains a different realm,
                        // reset the default realm to it
                        try {
                            Config.getInstance().resetDefaultRealm( ccRealm );
                        } catch (KrbException ke) {
                            // if it fails, don't override realm
                        }
                    }
                } catch (IOException | RealmException exc) {
                    // An unreadable or malformed cache is not reported; the method falls through
                    // to the configured client name instead.
                    cachePrincipal = null;
                }
            }
        }
        if (cachePrincipal == null) {
            // Fallback when the cache gave no principal: a client name from ConfigPropertyReader,
            // also run as a privileged action.
            String clientNameTmp = (String)AccessController.doPrivileged(
                    new ConfigPropertyReader( this ));
            // Debug output, only when tool debugging is on, includes the current thread's name and
            // the client name found.
            if (Krb5Debug.on(Krb5Debug.TOOL))
                new Krb5Debug(decodedStrings[49] + Thread.currentThread().getName() + decodedStrings[51]).out(Krb5Debug.TOOL, decodedStrings[50] + clientNameTmp);
            // A null default realm leaves the result null, even when a client name was found.
            if (defaultRealm != null) {
                try {
                    cachePrincipal = new PrincipalName(clientNameTmp);
                    if (cachePrincipal.getRealm() == null)
                        cachePrincipal.setRealm(defaultRealm);
                } catch (RealmException exc) {
                    // Only realm errors are caught here; the result is then null.
                    cachePrincipal = null;
                }
            }
        }

        return cachePrincipal;
    }

    /**
     * Computes the full canonical pathname, resolving symbolic link on some
     * platform.
     * The goal is to find a valid pathname. We only return a pathname when
     * we can:
     * 1. Get a canonical pathname with getCanonicalPath
     * 2. Make sure this pathname really exists
     * 3. or if the pathname doesn't exist, make sure the folder of the parent
     *    really exists
     *
     * @param path full path
     * @return canonical path, null if no canonical path
     */
    String canonicalExistingPath(String path) {
        // A null path gives a null result without touching the file system.
        if (path == null) return null;
        try {
            String cp = new File(path).getCanonicalPath();
            // The path is accepted when it exists or when its parent is a directory, so a cache
            // file that is yet to be written still yields a name.
            if (new File(cp).exists() ||
                    new File(new File(cp).getParent()).isDirectory()) {
                return cp;
            }
        } catch (IOException ioe) {
            // null string
        }
        return null;
    }

    void printUsage()
    {
        // Builds two messages from the general resource bundle, each formatted with nine table
        // entries, and prints them joined as one block.
        PropertyResource rc=PropertyResource.getGeneralInstance();
        String pargs[]={ decodedStrings[7],decodedStrings[0], decodedStrings[5], decodedStrings[9], decodedStrings[15], decodedStrings[12], decodedStrings[14], decodedStrings[2], decodedStrings[4]};
        String usage=rc.getFormattedString(decodedStrings[10], pargs);
        String parrg[]={ decodedStrings[18], decodedStrings[1], decodedStrings[19], decodedStrings[13], decodedStrings[17], decodedStrings[3], decodedStrings[6], decodedStrings[8], decodedStrings[11]};
        usage+=rc.getFormattedString(decodedStrings[16], parrg);
        System.out.println(usage);
    }

    public boolean getUseAddresses()
    {
        return useAddresses;
    }

    public boolean getInteractive()
    {
        return interactive;
    }

    public String getKeytabPath()
    {
        return keytabPath;
    }

    public PrincipalName getPrincipal()
    {
        // May be null; see resolveCachePrincipal and the interactive handling in the argument
        // constructor.
        return principal;
    }
}
