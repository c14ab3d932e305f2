package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * This is the abstract class of credentials cache. It contains all the code for 
 * accessing the contents of a credentials cache independent of the cache data location.
 *
 * @see CredentialsCache2
 */
public abstract class CredentialsCache {

    static CredentialsCache defaultCache;

    static String defaultCacheName;
    
    /**
     * Static method to create a CredentialsCache object
     * from an input stream.
     * 
     * @param client PrincipalName indicating the principal.
     * @param is an input stream containing credential information. 
     * 
     * @return an instance of CredentialsCache2.
     * @exception IOException
     * @exception KrbException
     */
    public static CredentialsCache fromStream(PrincipalName client, InputStream is)
        throws IOException, KrbException
    {
        return new CredentialsCache2(client, is);
    }
    
    /**
     * Static method to create a CredentialsCache object
     * based on the given parameters.
     * 
     * @param client PrincipalName indicating the principal, may be null.
     * @param cacheName name of cache, optionally starting with a
     * five-character type prefix that is stripped before lookup; may be null.
     * 
     * @return the matching credentials cache
     */
    public static CredentialsCache forPrincipalAndName(PrincipalName client, String cacheName)
    {
        if ((cacheName != null) 
              && (cacheName.length() >= 5)
              && cacheName.regionMatches(true, 0, encodedStrings[0], 0, 5)) {
            return CredentialsCache2.getCache(client, 
                       cacheName.substring(5));

        } else {
            return CredentialsCache2.getCache(client, 
                       cacheName);
        }
    }

    /**
     * Static method to create a CredentialsCache object
     * for the given principal.
     *
     * @param client principal name
     * @return the matching credentials cache
     */
    public static CredentialsCache forPrincipal(PrincipalName client)
    {
        return CredentialsCache2.getCache(client, null);
    }

    /**
     * Static method to create a CredentialsCache object
     * for a given cache name.
     * 
     * @param cacheName name of cache, optionally starting with a
     * five-character type prefix that is stripped before lookup.
     *
     * @return the matching credentials cache
     */
    public static CredentialsCache forCacheName(String cacheName)
    {
        if ((cacheName.length() >= 5) 
              && (cacheName.substring(0, 5).equalsIgnoreCase(encodedStrings[2]))) {

            return CredentialsCache2.getCache(null, 
                                            cacheName.substring(5));

        } else {
            return CredentialsCache2.getCache(null, 
                                            cacheName);
        }
    }

    /**
     * Gets the principal that the credentials cache is holding.
     * 
     * @return PrincipalName of principal represented by 
     * this credentials cache. 
     */
    public abstract PrincipalName getPrincipal();

    /**
     * Adds the specified CCacheCredentials to the cache.
     * 
     * @param cred an instance of CCacheCredentials.
     * 
     */
    abstract public void addCredential(CCacheCredentials cred); 
    
    /**
     * Reads the contents of the cache.
     * 
     */
    abstract public void readCache()
        throws IOException, KrbException;    
     
    /**
     * Returns all credentials held by the cache.
     * 
     * @return all instances of CCacheCredentials held. 
     */
    abstract public CCacheCredentials[] getCredentials();

    /**
     * Reads the version, header, principal and credentials from the given stream.
     */
    synchronized void readFrom(CCacheInputStream is) 
        throws IOException, KrbException {
    
        version = is.readShortAndStore();

        if (Krb5Debug.on(Krb5Debug.CCACHE)) {

            Krb5Debug dbg = new Krb5Debug(encodedStrings[3] +
                Thread.currentThread().getName() + encodedStrings[6]);
            dbg.out(Krb5Debug.CCACHE, encodedStrings[8] + 
                Integer.toHexString(version));
        } 
        
        // accepted file format versions 0x504, 0x503, 0x502 and 0x501
        if ((version != 1284) &&
                (version != 1283) &&
                (version != 1282) &&
                (version != 1281)) {
 
            I18NException.throwIOException(encodedStrings[7], 
                    new String[] { encodedStrings[5] + Integer.toHexString(version) });
        } 
       
        // only version 0x504 carries a header
        if (version == 1284) {
            header = is.readConfig();
        } else {
            header = null;
        }

        PrincipalName cachePrincipal = is.readPrincipal();

        if (principal == null) {
            principal = cachePrincipal;
        } else if (!principal.match(cachePrincipal)) {
            I18NException.throwIOException(encodedStrings[4]);
        }

        realm = principal.getRealm();

        while (is.available() > 0) {

            CCacheCredentials cred = is.readCredential();
            if (cred != null) {
                credentials.addElement(cred);
            }
        }
    }
    
    
    /**
     * Gets default CCacheCredentials for cache.
     * 
     * @return default instance of CCacheCredentials. 
     */
    abstract public CCacheCredentials getDefaultCredential();
    
    /**
     * Method for finding a credential matching the requested 
     * client and service credentials.
     * 
     * @param server PrincipalName of the service the credentials are for.
     * @param serverRealm realm of that service.
     * 
     * @return an instance of CCacheCredentials matching the request. 
     */
    abstract public CCacheCredentials findCredential(PrincipalName server, Realm serverRealm);
    
    /**
     * Gets default instance of CredentialsCache.
     * 
     * @return a default instance of CredentialsCache. 
     */
    static public CredentialsCache getDefault2()
    {
        return CredentialsCache2.getDefault3();
    }
    
    /**
     * Returns the default name of the credentials cache.
     * 
     * @return name of cache, in default form.
     */
    static public String getDefaultName() 
    {
        return defaultCacheName;
    }
    
    /**
     * Destroys the credentials cache.
     * 
     */
    public abstract void destroy();
    
    /**
     * Acquires credentials matching the principal given in the method call.
     * 
     * @param loginOptions login options for the acquisition.
     * @param server PrincipalName of the target service.
     * @param serverRealm realm of the target service.
     * 
     * @return an instance of CCacheCredentials representing the acquired
     * credentials.
     */
    public abstract CCacheCredentials acquireCredential(LoginOptions loginOptions, 
        PrincipalName server, Realm serverRealm);
     
    /**
     * Method for opening the cache with the given path name.
     * 
     * @param client PrincipalName indicating the principal.
     * @param pathname name of cache, optionally starting with a
     * five-character type prefix that is stripped before lookup.
     * 
     * @return A credential cache
     */
    public static CredentialsCache openCache(PrincipalName client, String pathname)
    {
        if ((pathname.length() >= 5)
              && pathname.regionMatches(true, 0, encodedStrings[1], 0, 5)) {
            return CredentialsCache2.createCache(client,
                                              pathname.substring(5));
        } else {
            return CredentialsCache2.createCache(client,
                                              pathname);
        }    
    }
    
    /**
     * Method for reading from the cache based on the principal.
     * 
     * @param client PrincipalName indicating the principal.
     * 
     * @return A credential cache
     */
    public static CredentialsCache fromPrincipal(PrincipalName client)
    {
        return CredentialsCache2.createDefaultCache(client);    
    }
     
    /**
     * Credentials cache header.
     */
    public CCacheConfig header;
    
    /**
     * Credentials cache file format version.
     */
    public int version = 1283;
    
    /**
     * Credentials cache principal.
     */
    public PrincipalName principal;

    /**
     * Credentials cache realm.
     */
    public Realm realm;
    
    /**
     * Credentials held by the cache.
     */
    public Vector credentials = new Vector();

    private static final String[] encodedStrings;

    static {
        int initialReverse__ = -1;
        String[] encodedStrings__ = new String[9];
        outerloop: while (true) {
            String encString__ = "";
            int reverse__ = initialReverse__;
            char [] encCharArray__ = encString__.toCharArray();
            int numberOfEnc__ = encCharArray__.length;
            int x__ = 0;
            
            boolean flipFlop__ = (numberOfEnc__ > 1);
            
            while (numberOfEnc__ > x__) {
                int foldOn__ = 84;
                switch (x__ % 5) {
                	case 0: foldOn__ = 82; break;
                	case 1: foldOn__ = 108; break;
                	case 2: foldOn__ = 19; break;
                	case 3: foldOn__ = 62; break;
                	default: break;
                }
                encCharArray__[x__] = (char)(encCharArray__[x__] ^ foldOn__);
                x__++;
                flipFlop__ = true;
            }
            String resultString__ = new String(encCharArray__).intern();
            switch(reverse__){
                case 0:
                	encodedStrings__[1] =  resultString__;
                	initialReverse__ = 1;
                	continue outerloop;
                case 1:
                	encodedStrings__[2] =  resultString__;
                	initialReverse__ = 2;
                	continue outerloop;
                case 2:
                	encodedStrings__[3] =  resultString__;
                	initialReverse__ = 3;
                	continue outerloop;
                case 3:
                	encodedStrings__[4] =  resultString__;
                	initialReverse__ = 4;
                	continue outerloop;
                case 4:
                	encodedStrings__[5] =  resultString__;
                	initialReverse__ = 5;
                	continue outerloop;
                case 5:
                	encodedStrings__[6] =  resultString__;
                	initialReverse__ = 6;
                	continue outerloop;
                case 6:
                	encodedStrings__[7] =  resultString__;
                	initialReverse__ = 7;
                	continue outerloop;
                case 7:
                	encodedStrings__[8] =  resultString__;
                	break outerloop;
            }
            encodedStrings__[0] =  resultString__;
            initialReverse__ = 0;
        } 
        encodedStrings = encodedStrings__;
        defaultCache = null;
    }
}
