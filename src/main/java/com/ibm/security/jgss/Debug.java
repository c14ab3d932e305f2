/*
 * Controls per-category diagnostic output. A bit set records which categories are enabled, and out
 * writes text or hex-dumped bytes to standard output only when the requested category or the all
 * flag is on. The enabling text is read once at class load through a privileged action and split
 * into tokens by parseOptions when an instance is built; a caller can instead pass a ready BitSet.
 * set and unset change the bits afterwards, and toString reports them. All message text sits in
 * two static tables built at class load by decodeChars and decodeString.
 */
package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Debug {

    /**
     * OPTS_ALL and OPTS_OFF are control values rather than categories: out ignores both, and set
     * and unset treat them specially. Values 3 through 11 are the real categories and double as
     * bit positions and categoryNames indexes.
     */
    public static final int OPTS_ALL = 1;
    public static final int OPTS_OFF = 2;
    public static final int OPTS_CAT_APPLICATION = 3;
    public static final int OPTS_CAT_CONTEXT = 4;
    public static final int OPTS_CAT_CREDENTIAL = 5;
    public static final int OPTS_CAT_MARSHAL = 6;
    public static final int OPTS_CAT_MIC = 7;
    public static final int OPTS_CAT_PROVIDER = 8;
    public static final int OPTS_CAT_WRAP = 9;
    public static final int OPTS_CAT_UNMARSHAL = 10;
    public static final int OPTS_CAT_QOP = 11;
    /**
     * 12 bits cover indexes 0 to 11, so the highest constant, OPTS_CAT_QOP, still fits; bit 0 is
     * never used.
     */
    private final int bitSetSize = OPTS_CAT_QOP + 1;
    /**
     * Per-instance enable flags; clearing every bit silences all output from this instance.
     */
    private BitSet options = new BitSet(bitSetSize);
    private HexDumpEncoder hexEncoder = new HexDumpEncoder();
    private static String debugProperty;
    private static String debugFilter;
    /**
     * Twelve category labels indexed by option constant, so categoryNames[OPTS_CAT_MIC] is the
     * label printed for category 7.
     */
    private static final String[] categoryNames = { decodeString(decodeChars("")), 
                                                    decodeString(decodeChars("")), 
                                                    decodeString(decodeChars("")), 
                                                    decodeString(decodeChars("")), 
                                                    decodeString(decodeChars("")), 
                                                    decodeString(decodeChars("")), 
                                                    decodeString(decodeChars("")), 
                                                    decodeString(decodeChars("")), 
                                                    decodeString(decodeChars("")), 
                                                    decodeString(decodeChars("")), 
                                                    decodeString(decodeChars("")), 
                                                    decodeString(decodeChars(""))};

    /**
     * Thirty-nine message and keyword texts referenced by fixed index throughout the class;
     * reordering entries changes which keyword maps to which category in parseOptions.
     */
    private static final String[] strings = { decodeString(decodeChars("")), 
                                              decodeString(decodeChars("")), 
                                              decodeString(decodeChars("")), 
                                              decodeString(decodeChars("")), 
                                              decodeString(decodeChars("")), 
                                              decodeString(decodeChars("")), 
                                              decodeString(decodeChars("")), 
                                              decodeString(decodeChars("")), 
                                              decodeString(decodeChars("")), 
                                              decodeString(decodeChars("")), 
                                              decodeString(decodeChars("")), 
                                              decodeString(decodeChars("")), 
                                              decodeString(decodeChars("")), 
                                              decodeString(decodeChars("")), 
                                              decodeString(decodeChars("")), 
                                              decodeString(decodeChars("")), 
                                              decodeString(decodeChars("")), 
                                              decodeString(decodeChars("")), 
                                              decodeString(decodeChars("")), 
                                              decodeString(decodeChars("")), 
                                              decodeString(decodeChars("")), 
                                              decodeString(decodeChars("")), 
                                              decodeString(decodeChars("")), 
                                              decodeString(decodeChars("")), 
                                              decodeString(decodeChars("")), 
                                              decodeString(decodeChars("")), 
                                              decodeString(decodeChars("")), 
                                              decodeString(decodeChars("")), 
                                              decodeString(decodeChars("")), 
                                              decodeString(decodeChars("")), 
                                              decodeString(decodeChars("")), 
                                              decodeString(decodeChars("")), 
                                              decodeString(decodeChars("")), 
                                              decodeString(decodeChars("")), 
                                              decodeString(decodeChars("")), 
                                              decodeString(decodeChars("")), 
                                              decodeString(decodeChars("")), 
                                              decodeString(decodeChars("")), 
                                              decodeString(decodeChars("")) };

    /**
     * Runs after categoryNames and strings because static initializers execute in textual order,
     * so both tables are filled before this block and getPackageVersion read them.
     */
    static
    {
        try {
            debugProperty = AccessController.doPrivileged(new DebugPropertyAction());
        }
        catch (Exception ex) {
            System.err.println(decodeString(decodeChars(""))
                                + ex.toString());
            // A null value makes parseOptions fall back to enabling only the application category.
            debugProperty = null;
        }
        // Printed by parseOptions just before it ends the process.
        Debug.debugFilter = decodeString(decodeChars(""));
        // A matching property value prints the package version
        if (decodeString(decodeChars("")).equalsIgnoreCase(debugProperty)) {
            System.out.println(decodeString(decodeChars(""))
                                + getPackageVersion(decodeString(decodeChars(""))));
        }
    }

    /**
     * Derives the bits from the shared debug setting; any failure prints a message and leaves
     * every category off.
     */
    public Debug() {
        try {
            parseOptions();
        }
        catch (Exception ex) {
            System.out.println(strings[38] + ex.toString());
            options = new BitSet(bitSetSize);
        }
    }
    
    /**
     * A non-null set is stored as is, so later set and unset calls on this instance change the
     * caller's BitSet too, except set(OPTS_OFF) and unset(OPTS_ALL), which swap in a fresh set.
     */
    public Debug(BitSet opts) {
        try {
            if (opts != null) {
                options = opts;
            } 
            else {
                parseOptions();
            }
        }
        catch (Exception ex) {
            System.out.println(strings[36] + ex.toString());
            new BitSet(bitSetSize);
        }
    }

    public void out(int option, String text) {
        String threadName = Thread.currentThread().getName();
        try {
            // Messages tagged with the control values are never printed; only category tags 3 to
            // 11 can produce output.
            if (option == OPTS_ALL) {
               return;
            }
            if (option == OPTS_OFF) {
                return;
            }
            else if (on(option)) {
                // The thread name is added only when the text does not already contain it; for
                // example, text "main: start" from thread "main" is printed with an empty slot in
                // its place.
                System.out.println(categoryNames[option] + " "
                                   + ((text.indexOf(threadName) >= 0) ? "" : threadName) + " "
                                   + text);
                System.out.flush();
            }
        }
        catch (Exception ex) {
            System.out.println(strings[12] + ex.toString());
            // Any exception during printing, such as a null text, clears every bit, so this
            // instance prints nothing afterwards.
            options = new BitSet(bitSetSize);
        }
    }

    public void out(int option, byte[] data) {
        String threadName = Thread.currentThread().getName();
        if (option == OPTS_ALL) {
            return;
        }
        if (option == OPTS_OFF) {
            return;
        }
        try {
            if (on(option)) {
                // A null array prints the category label followed by a fixed message instead of a
                // dump.
                if (data == null) {
                    System.out.println(categoryNames[option] + strings[37]);
                    System.out.flush();
                }
                else {
                    String result = hexEncoder.encodeBuffer(data);
                    System.out.println(categoryNames[option] + " " + threadName
                            + " " + result);
                    System.out.flush();
                }
            }
        }
        catch (Throwable ex) {
            // Failures are swallowed silently but still disable all categories for this instance.
            options = new BitSet(bitSetSize);
        }
    }

    /**
     * Delegates to the byte-array out, so the result is the same as calling out(debugOption,
     * data).
     */
    void logBytesIgnoringTag(int debugOption, byte[] data, String tag) {
        out(debugOption, data);
    }

    /**
     * Checks OPTS_ALL and each category bit; bit 2 (OPTS_OFF) is not consulted.
     */
    public boolean on() {
        return (options.get(OPTS_ALL) || options.get(OPTS_CAT_APPLICATION)
                || options.get(OPTS_CAT_CONTEXT) || options.get(OPTS_CAT_CREDENTIAL)
                || options.get(OPTS_CAT_MARSHAL) || options.get(OPTS_CAT_MIC)
                || options.get(OPTS_CAT_PROVIDER) || options.get(OPTS_CAT_WRAP)
                || options.get(OPTS_CAT_UNMARSHAL) || options.get(OPTS_CAT_QOP));
    }

    /**
     * OPTS_ALL overrides the individual bits, so on(OPTS_CAT_WRAP) is true even when bit 9 is
     * clear.
     */
    public boolean on(int option) {
        return (options.get(option) || options.get(OPTS_ALL));
    }

    public void set(int option) {
        // Turning output off replaces the whole set rather than setting bit 2.
        if (option == OPTS_OFF) {
            options = new BitSet(bitSetSize);
        }
        else {
            options.set(option);
        }
    }

    public void unset(int option) {
        if (option == OPTS_OFF) {
            return;
        }
        // Clearing OPTS_ALL clears every category as well; clearing one category while OPTS_ALL is
        // still set leaves that category printing, because on(int) also checks OPTS_ALL.
        if (option == OPTS_ALL) {
            options = new BitSet(bitSetSize);
        }
        else {
            options.clear(option);
        }
    }

    @Override
    public String toString() {
        String result = getClass().getName() + "";
        // Labels for "all" and "none" are looked up through PropertyResource using keys from
        // strings; otherwise one fixed text is appended per enabled category, in a set order.
        if (options.get(OPTS_ALL)) {
            PropertyResource pr = PropertyResource.getGeneralInstance();
            result += (pr.getString(strings[2])) + "";
        }
        else if (on() == false) {
            PropertyResource pr = PropertyResource.getGeneralInstance();
            result += (pr.getString(strings[6])) + "";
        }
        else {
            if (options.get(OPTS_CAT_APPLICATION) == true) {
                result += strings[7];
            }
            if (options.get(OPTS_CAT_CONTEXT) == true) {
                result += strings[5];
            }
            if (options.get(OPTS_CAT_CREDENTIAL) == true) {
                result += strings[10];
            }
            if (options.get(OPTS_CAT_MARSHAL) == true) {
                result += strings[11];
            }
            if (options.get(OPTS_CAT_MIC) == true) {
                result += strings[4];
            }
            if (options.get(OPTS_CAT_PROVIDER) == true) {
                result += strings[8];
            }
            if (options.get(OPTS_CAT_WRAP) == true) {
                result += strings[9];
            }
            if (options.get(OPTS_CAT_UNMARSHAL) == true) {
                result += strings[3];
            }
            if (options.get(OPTS_CAT_QOP) == true) {
                result += strings[1];
            }

            result += "";
        }
        return result;
    }

    private void parseOptions() {
        // Without a debug setting only the application category is enabled.
        if (debugProperty == null) {
            options.set(OPTS_CAT_APPLICATION);
            return;
        }
        // Tokens are compared case-insensitively, and unrecognised tokens are skipped without
        // error.
        StringTokenizer tok = new StringTokenizer(debugProperty, strings[13]);
        String token = null;
        while (tok.hasMoreTokens()) {
            token = tok.nextToken();
            // This keyword discards bits set by earlier tokens, ignores later ones and returns
            // before the default at the end, so the instance ends up with everything off.
            if (token.equalsIgnoreCase(strings[31])) {
                options = new BitSet(bitSetSize);
                return;
            }
            else if (token.equalsIgnoreCase(strings[17])) {
                // Returning here skips later tokens; bits set by earlier tokens remain but
                // OPTS_ALL already enables everything.
                options.set(OPTS_ALL);
                return;
            }
            else if (token.equalsIgnoreCase(strings[27])
                    || token.equalsIgnoreCase(strings[34])) {
                options.set(OPTS_CAT_APPLICATION);
            }
            else if (token.equalsIgnoreCase(strings[18])
                    || token.equalsIgnoreCase(strings[24])) {
                options.set(OPTS_CAT_CONTEXT);
            }
            else if (token.equalsIgnoreCase(strings[26])) {
                options.set(OPTS_CAT_WRAP);
            }
            else if (token.equalsIgnoreCase(strings[35])) {
                options.set(OPTS_CAT_MIC);
            }
            else if (token.equalsIgnoreCase(strings[28])
                    || token.equalsIgnoreCase(strings[15])) {
                options.set(OPTS_CAT_MARSHAL);
            }
            else if (token.equalsIgnoreCase(strings[21])
                    || token.equalsIgnoreCase(strings[33])) {
                options.set(OPTS_CAT_UNMARSHAL);
            }
            else if (token.equalsIgnoreCase(strings[25])
                    || token.equalsIgnoreCase(strings[22])
                    || token.equalsIgnoreCase(strings[16])
                    || token.equalsIgnoreCase(strings[32])) {
                options.set(OPTS_CAT_PROVIDER);
            }
            else if (token.equalsIgnoreCase(strings[14])
                    || token.equalsIgnoreCase(strings[23])
                    || token.equalsIgnoreCase(strings[20])
                    || token.equalsIgnoreCase(strings[19])) {
                options.set(OPTS_CAT_CREDENTIAL);
            }
            else if (token.equalsIgnoreCase(strings[30])) {
                options.set(OPTS_CAT_QOP);
            }
            else if (token.equalsIgnoreCase(strings[29])) {
                System.out.println(debugFilter);
                System.out.flush();
                // This keyword prints debugFilter and terminates the whole JVM with status 1.
                System.exit(1);
            }
        }
        // A setting made only of unrecognised tokens ends here with the application category alone
        // switched on.
        if (options.isEmpty()) {
            options.set(OPTS_CAT_APPLICATION);
        }
    }
    
    private static String getPackageVersion(String className) {
        // strings[0] is the fallback result when the class cannot be loaded or has no package or
        // implementation version, since every exception is discarded.
        String version = strings[0];
        try {
            String implVersion = Class.forName(className).getPackage().getImplementationVersion();
            // Keeps the text after the position that indexOf returns; if indexOf finds nothing it
            // returns -1, and substring(0) keeps the whole version.
            version = implVersion.substring(implVersion.indexOf("") + 1);
        }
        catch (Exception ex)
        {}
        return version;
    }
    
    // XORs each char with a repeating five-value key
    private static String decodeString(char[] x)
    {
        // The array is changed in place and the interned result is returned; for example, the
        // character at index 7 uses key slot 7 % 5 = 2, so it is XORed with 0x22.
        for (int i = 0; i < x.length; i++) {
            switch (i % 5)
            {
                case 0:
                    x[i] = (char)(((int)x[i]) ^ 0x28);
                    break;
                case 1:
                    x[i] = (char)(((int)x[i]) ^ 0x5B);
                    break;
                case 2:
                    x[i] = (char)(((int)x[i]) ^ 0x22);
                    break;
                case 3:
                    x[i] = (char)(((int)x[i]) ^ 0x78);
                    break;
                default:
                    x[i] = (char)(((int)x[i]) ^ 0x03);
            }
        }
        return new String(x).intern();
    }
    
    // Single-char strings get an extra XOR before decoding
    private static char[] decodeChars(String str)
    {
        char t = 0;
        char[] ca = str.toCharArray();
        char[] caTest = ca;
        // Only arrays of exactly one character are altered; empty and longer inputs pass through
        // unchanged.
        if (ca.length < 2 && ca.length != 0) {
            // The following decodeString call XORs index 0 with 0x28, so a single character ends
            // up XORed with 0x03 ^ 0x28 = 0x2B overall.
            t = (char)(((int)ca[0]) ^ 0x03);
                ca[0] = t;
            
            caTest = ca;
        }
        return caTest;
    }
}
