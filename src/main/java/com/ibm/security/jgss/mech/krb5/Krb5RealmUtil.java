/*
 * Finds a Kerberos realm name, either for a given host or as the default realm, by reading the
 * Kerberos configuration. mapHostToRealm looks up the full host name first, then each
 * dot-separated suffix in two forms, and returns the first non-null value. getDefaultRealmString
 * prefers the value from a privileged action and falls back to a configuration lookup. The
 * configuration names used by both methods sit in a static table that is built once, when the
 * class loads.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.Config;

import java.security.AccessController;

public class Krb5RealmUtil {

	/**
	 * Methods pick entries by index: 0 for the full host, 1 and 2 for suffix lookups, and 3 and 4
	 * for the default realm lookup.
	 */
	private static final String[] strings = {
	    decode(""), decode(""), decode(""), decode(""), decode("")
	};

	/**
	 * Reverse the XOR masking applied to the stored configuration names
	 */
	private static String decode(String s) {
	    int[] key = {84, 96, 35, 73, 43};
	    char[] chars = s.toCharArray();
	    for (int i = 0; i < chars.length; i++) {
	        // The key repeats every five characters, and applying the same XOR twice gives back
	        // the input.
	        chars[i] = (char) (chars[i] ^ key[i % 5]);
	    }
	    return new String(chars).intern();
	}
	
        /**
         * Match a realm name to a host
         *
         * @param host the host to search for
         * @return the realm name
         */
        public static String mapHostToRealm(String host) {
        String result = null;
        try {
            Config config = Config.getInstance();
	    // An exact match on the whole host wins before any suffix is tried.
	    result = config.getDefault(host, strings[0]);
	    if (result != null)
	        return result;

            // Starting at 1 means a leading dot never marks a suffix. For "a.b.c" the loop tries
            // ".b.c", then "b.c", then ".c", then "c".
            int i = 1;
            while (i < host.length()) {
	       if (host.charAt(i) == '.') {
	           // A trailing dot is skipped, because substring(i+1) would be empty there.
	           if (i != host.length()-1) {
	               result = config.getDefault(host.substring(i),
							strings[1]);
                       if (result != null)
                           return result;
	               result = config.getDefault(host.substring(i+1),
							strings[2]);
	               if (result != null)
	                   return result;
	           }
               }
               i++;
            }
         } catch (KrbException ke) {
            // handle silently
         }
         // Reached only with a null result, since every non-null lookup returns early.
         return result;
        }

        /**
         * Get the default realm as String
         *
         * @return the default realm
         */
        public static String getDefaultRealmString() {
            Config config = null;
            try {
               config = Config.getInstance();
            } catch (KrbException ke) {
               // If the configuration cannot be loaded, null is returned and the privileged action
               // is never run.
               return null;
            }
            String userDefaultRealm = AccessController.doPrivileged
                                          (new DefaultRealmAction());
            if (userDefaultRealm != null)
                return userDefaultRealm;
          return config.getDefault(strings[4],strings[3]);
        }

}
