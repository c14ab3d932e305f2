/*
 * Prints debug text, hex dumps and exceptions to standard output, each gated by a debug level held
 * in one static BitSet that every instance shares. The static initializer fills the message and
 * level-name tables through xorDecode, obtains a configuration string from a privileged
 * SystemPropertyReader action, turns its tokens into level bits with parseConfig, and then builds
 * the text that toString returns. Instances add only a prefix and a hex encoder. Any failure while
 * printing replaces the shared set with an empty one, which turns every level off.
 */
package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Krb5Debug
{
    /**
     * When set, on(level) is true for any level, so ALL acts as a master switch rather than as a
     * category of its own.
     */
    public static final int ALL = 1;

    /**
     * Never printed under. Passing it to set clears everything, and unset ignores it.
     */
    public static final int OFF = 2;

    public static final int CCACHE	= 3;

    public static final int AS	        = 4;

    public static final int CONFIG	= 5;

    public static final int EXCEPTION	= 6;

    public static final int CRYPTO	= 7;

    public static final int KTAB	= 8;

    public static final int KDC	        = 9;

    public static final int RCACHE	= 10;

    public static final int TGS	        = 11;

    public static final int TOOL	= 12;

    public static final int UTIL	= 13;

    // Last defined level in the above set
    public static final int LAST	= UTIL;

    // The number of debugging levels defined
    private static final int LEVEL_COUNT	= 14;

    /**
     * Bit index equals the level constant. Resets assign a new BitSet instead of clearing this
     * one, and every instance reads the same static field.
     */
    private static BitSet enabledLevels;

    /**
     * Result of the privileged action in the static initializer. When it is null, parseConfig sets
     * only the OFF bit.
     */
    private static String configString;
    private static String exitMessage;
    /**
     * Rebuilt only by refreshDescription, which set and unset do not call, so toString shows the
     * levels as of the last refresh.
     */
    private static String description;
    /**
     * Indexed by level constant: the initializer fills slots 0 to 13 in order, so levelNames[KDC]
     * is slot 9.
     */
    private static final String[] levelNames;

    private HexDumpEncoder hexEncoder = new HexDumpEncoder();
    /**
     * Never null after construction, because the one-argument constructor turns null into an empty
     * prefix.
     */
    private String prefix;

    /**
     * Message table of 39 entries, indexed directly by the methods below.
     */
    private static final String[] strings;

    public Krb5Debug()
    {
        this(null);
    }

    /**
     * Constructor
     */
    public Krb5Debug(String prefix)
    {
        if(prefix != null)
            this.prefix = prefix;
        else
            this.prefix = "";
    }

    /**
     * Example: with ALL on and level 14, on(14) is true, but levelNames[14] is out of range. The
     * catch then prints strings[20] with the exception and clears every level.
     */
    public void out(int level, String msg)
    {
		String threadName = Thread.currentThread().getName();

        try
        {
            // ALL and OFF are switches, not categories, so they are never used as the tag of a
            // message.
            if (level == ALL || level == OFF)
                return;
            if (!on(level))
                return;

            String levelStr;
            // The thread name is left out when the prefix already contains it. For example, with
            // prefix "[x main]" and thread "main", only the message follows the prefix.
            if(prefix != null)
                levelStr = levelNames[level] + prefix + " " +
                    (prefix.indexOf(threadName) >= 0 ? "" : threadName) + " "+ msg;
            else
                levelStr = levelNames[level] + " " +
                    (prefix.indexOf(threadName) >= 0 ? "" : threadName) + " "+ msg;

            System.out.println(levelStr);
            System.out.flush();
        }
        catch (Exception e)
        {
            System.out.println(strings[20]+e.toString());
            enabledLevels = new BitSet(LEVEL_COUNT);
            refreshDescription();
        }
    }

    /**
     * Display byte array conditionally
     */
    public void out(int level, byte[] bytes)
    {

    	String threadName = Thread.currentThread().getName();
        try
        {
            if (level == ALL || level == OFF)
                return;
            if (!on(level))
                return;
            // A null array is reported as one line built from the level name, the prefix and a
            // fixed table entry, instead of a hex dump.
            if(bytes == null)
            {
                String msg;
                
                if(prefix != null)
                    msg = levelNames[level] + prefix + strings[21];
                else
                    msg = levelNames[level] + strings[22];

                System.out.println(msg);
                System.out.flush();
            } else
            {
                String hexDump = hexEncoder.encodeBuffer(bytes);
                String msg;
                
                if(prefix != null)
                    msg = levelNames[level] + prefix + " " + 
                        (prefix.indexOf(threadName) >= 0 ? "" : threadName) + " " + hexDump;
                else
                    msg = levelNames[level] + " " + 
                        (prefix.indexOf(threadName) >= 0 ? "" : threadName) + " " + hexDump;

                System.out.println(msg);
                System.out.flush();
            }
        }
        catch(Throwable t)
        {
            // Unlike the string form, this catches any Throwable and prints nothing before
            // clearing every level.
            enabledLevels = new BitSet(LEVEL_COUNT);
            refreshDescription();
        }
    }

    /**
     * The header argument is not used, so the output is the same as out(level, data).
     */
    void logBytes(int level, byte[] data, String header)
    {
        out(level, data);
    }

    /**
     * Return true if any debugging level turned on
     * Always returns true if level is "all"
     */
    public static boolean on()
    {

        // Checks ALL and the eleven category bits but not OFF, so a set holding only OFF, as
        // parseConfig leaves it for a null configuration, counts as off.
        return enabledLevels.get(ALL) ||
            enabledLevels.get(KDC) ||
            enabledLevels.get(CCACHE) ||
            enabledLevels.get(CONFIG) ||
            enabledLevels.get(EXCEPTION) ||
            enabledLevels.get(CRYPTO) ||
            enabledLevels.get(AS) ||
            enabledLevels.get(TGS) ||
            enabledLevels.get(KTAB) ||
            enabledLevels.get(RCACHE) ||
            enabledLevels.get(UTIL) ||
            enabledLevels.get(TOOL);

    }

    /**
     * Return true if this debugging level turned on
     */
    public static boolean on(int level)
    {
        // A level beyond the bit set's size reads as false, but a negative level makes BitSet.get
        // throw. Callers in this class catch that and clear every level.
        return enabledLevels.get(level) || //want this level on or
            enabledLevels.get(ALL);       // ... everything is on
    }

    /**
     * Turn on debugging level
     */
    public synchronized void set(int level)
    {
        // The lock is taken on this instance, while enabledLevels is static and shared by all
        // instances.
        if(level == OFF)
        {
            enabledLevels = new BitSet(LEVEL_COUNT);
        } else
        if (isLevelValid(level))
            enabledLevels.set(level);
    }

    private boolean isLevelValid(int level)
    {
        // Accepts 1 to 13 inclusive. Level 0 and anything above UTIL are ignored by set and unset.
        return level >= ALL && level <= LAST;
    }

    /**
     * Turn off debugging level
     */
    public void unset(int level)
    {
        if (level == OFF) return;
        // Unsetting ALL clears every bit, not only the ALL bit.
        if (level == ALL)
            enabledLevels = new BitSet(LEVEL_COUNT);
        else
        if (isLevelValid(level))
            enabledLevels.clear(level);
    }

    public String toString()
    {
        return description;
    }

    /**
     * Generates complete description
     */
    private static synchronized void refreshDescription()
    {
        // Three outcomes: a fixed suffix when ALL is on, another when no level is on, and
        // otherwise one table entry per enabled category, appended in a fixed order.
        String desc = strings[31];
        if(enabledLevels.get(ALL))
        {
            description = desc + strings[36];
        } else
        {
            if(!on())
                description = desc + strings[24];
            else
            {
                StringBuffer sb = new StringBuffer(desc);
                if(enabledLevels.get(KDC))
                    sb.append(strings[35]);
                if(enabledLevels.get(CONFIG))
                    sb.append(strings[27]);
                if(enabledLevels.get(EXCEPTION))
                    sb.append(strings[32]);
                if(enabledLevels.get(CCACHE))
                    sb.append(strings[23]);
                if(enabledLevels.get(AS))
                    sb.append(strings[33]);
                if(enabledLevels.get(TGS))
                    sb.append(strings[28]);
                if(enabledLevels.get(CRYPTO))
                    sb.append(strings[25]);
                if(enabledLevels.get(KTAB))
                    sb.append(strings[29]);
                if(enabledLevels.get(RCACHE))
                    sb.append(strings[26]);
                if(enabledLevels.get(UTIL))
                    sb.append(strings[30]);
                if(enabledLevels.get(TOOL))
                    sb.append(strings[34]);
                // If the built text ends in a space, that space becomes the closing ']'. Otherwise
                // the text is kept as built.
                int len = sb.length() - 1;
                if(sb.charAt(len) == ' ')
                    sb.setCharAt(len, ']');
                else
                    sb.append("");
                description = sb.toString();
            }
        }
    }

    /**
     * Prints the exception if level enabled
     */
    public void out(int level, Exception e)
    {
    	try
    	{
    		if(e == null)
    			return;
    		// EXCEPTION messages print even when no level is enabled. Every other level needs
    		// on(level).
    		if (level != EXCEPTION)
    			if (!on(level))
    				return;
    		
    		// Printed without the level name or prefix that the other out methods add.
    		System.out.println(e.toString()); System.out.flush();
    	}
    	catch (Exception exc)
    	{
    		System.out.println(strings[38]+exc.toString());
    		enabledLevels = new BitSet(LEVEL_COUNT);
    		refreshDescription();
    	}
    }

    /**
     * Prints stack trace conditionally with level prefix
     */
    public void exception(int level, Exception e)
    {
        try
        {

            if(e == null)
                return;
            if (level != EXCEPTION)
            {
                if (!on(level)) return;
            }

            String header;
            if(prefix != null)
                header = levelNames[level] + prefix;
            else
                header = levelNames[level];

            System.out.println(header);
            // printStackTrace writes to System.err, while the header line goes to System.out, so
            // the two may interleave differently.
            e.printStackTrace();
            System.out.flush();
        }
        catch (Exception exc)
        {
            System.out.println(strings[37]+exc.toString());
            enabledLevels = new BitSet(LEVEL_COUNT);
            refreshDescription();
        }
    }

    /**
     * Parses the configured debug levels.
     * Not thread-safe.
     */
    private static void parseConfig() 
    {
        // Only the OFF bit is set, so on() stays false and no category prints.
        if(configString == null)
        {
            enabledLevels.set(OFF);
            return;
        }

        // Entry 19 of the table serves as the set of delimiter characters, and each token is
        // matched case-insensitively.
        StringTokenizer toks =
            new StringTokenizer(configString, strings[19]);
        while(toks.hasMoreTokens())
        {
            String cur = toks.nextToken();
            // This token clears all bits and stops parsing. The default at the end then turns KDC
            // back on.
            if (cur.equalsIgnoreCase(strings[0]))
            {
                enabledLevels = new BitSet(LEVEL_COUNT);
                break;
            }
            else if (cur.equalsIgnoreCase(strings[7]))
            {
                // Tokens after this one are not read, since ALL already enables every level.
                enabledLevels.set(ALL);
                break;
            }
            else if (cur.equalsIgnoreCase(strings[13]))
                enabledLevels.set(KDC);
            else if (cur.equalsIgnoreCase(strings[9]))
                enabledLevels.set(CCACHE);
            else if (cur.equalsIgnoreCase(strings[17]))
                enabledLevels.set(AS);
            else if (cur.equalsIgnoreCase(strings[1]))
                enabledLevels.set(TGS);
            else if (cur.equalsIgnoreCase(strings[4]))
                enabledLevels.set(CRYPTO);
            else if (cur.equalsIgnoreCase(strings[12]) || 
                cur.equalsIgnoreCase(strings[14]))
                enabledLevels.set(CONFIG);
            else if (cur.equalsIgnoreCase(strings[15]))
                enabledLevels.set(KTAB);
            else if (cur.equalsIgnoreCase(strings[8]) ||
                cur.equalsIgnoreCase(strings[18]))
                enabledLevels.set(EXCEPTION);
            else if (cur.equalsIgnoreCase(strings[6]))
                enabledLevels.set(RCACHE);
            else if (cur.equalsIgnoreCase(strings[11]))
                enabledLevels.set(UTIL);
            else if (cur.equalsIgnoreCase(strings[5]) ||
                cur.equalsIgnoreCase(strings[3]))
                enabledLevels.set(TOOL);
            else if (cur.equalsIgnoreCase(strings[10])
                     || cur.equalsIgnoreCase(strings[16])
                     || cur.equalsIgnoreCase("")
                     || cur.equalsIgnoreCase(strings[2]))
            {
                // These tokens end the whole JVM with status 0 after printing exitMessage, while
                // the class is still initializing.
                System.out.println(exitMessage);
                System.out.flush();
                System.exit(0);
            }

        }

        // Any configuration that enables nothing falls back to KDC only. For example, a string of
        // two unrecognized tokens leaves just bit 9 set.
        if (enabledLevels.isEmpty()) enabledLevels.set(KDC);
    }

    static
    {
        // The tables must be filled before parseConfig and refreshDescription run below, since
        // both index into strings.
        String s[] = new String[39];
    	s[0] = 	xorDecode(toXorChars(""));
        s[1] = 	xorDecode(toXorChars(""));
        s[2] = 	xorDecode(toXorChars(""));
        s[3] =	xorDecode(toXorChars(""));
        s[4] =	xorDecode(toXorChars(""));
        s[5] =	xorDecode(toXorChars(""));
        s[6] =	xorDecode(toXorChars(""));
        s[7] =	xorDecode(toXorChars(""));
        s[8] =	xorDecode(toXorChars(""));
        s[9] =	xorDecode(toXorChars(""));
        s[10] =	xorDecode(toXorChars(""));
        s[11] = xorDecode(toXorChars(""));
        s[12] =	xorDecode(toXorChars(""));
        s[13] =	xorDecode(toXorChars(""));
        s[14] =	xorDecode(toXorChars(""));
        s[15] =	xorDecode(toXorChars(""));
        s[16] =	xorDecode(toXorChars(""));
        s[17] =	xorDecode(toXorChars(""));
        s[18] = xorDecode(toXorChars(""));
        s[19] = xorDecode(toXorChars(""));
        s[20] = xorDecode(toXorChars(""));
        s[21] = xorDecode(toXorChars(""));
        s[22] = xorDecode(toXorChars(""));
        s[23] =	xorDecode(toXorChars(""));
        s[24] =	xorDecode(toXorChars(""));
        s[25] =	xorDecode(toXorChars(""));
        s[26] =	xorDecode(toXorChars(""));
        s[27] =	xorDecode(toXorChars(""));
        s[28] =	xorDecode(toXorChars(""));
        s[29] =	xorDecode(toXorChars(""));
        s[30] =	xorDecode(toXorChars(""));
        s[31] =	xorDecode(toXorChars(""));
        s[32] =	xorDecode(toXorChars(""));
        s[33] =	xorDecode(toXorChars(""));
        s[34] =	xorDecode(toXorChars(""));
        s[35] =	xorDecode(toXorChars(""));
        s[36] =	xorDecode(toXorChars(""));
        s[37] =	xorDecode(toXorChars(""));
        s[38] =	xorDecode(toXorChars(""));
        
        strings = s;

        enabledLevels = new BitSet(LEVEL_COUNT);

        // Per-level output prefixes
        levelNames = new String[LEVEL_COUNT];
        // Post-increment assigns slots 0 to 13, one per level constant including the unused 0.
        int i = 0;
        levelNames[i++] = xorDecode(toXorChars(""));
        levelNames[i++] = xorDecode(toXorChars(""));
        levelNames[i++] = xorDecode(toXorChars(""));
        levelNames[i++] = xorDecode(toXorChars(""));
        levelNames[i++] = xorDecode(toXorChars(""));
        levelNames[i++] = xorDecode(toXorChars(""));
        levelNames[i++] = xorDecode(toXorChars(""));
        levelNames[i++] = xorDecode(toXorChars(""));
        levelNames[i++] = xorDecode(toXorChars(""));
        levelNames[i++] = xorDecode(toXorChars(""));
        levelNames[i++] = xorDecode(toXorChars(""));
        levelNames[i++] = xorDecode(toXorChars(""));
        levelNames[i++] = xorDecode(toXorChars(""));
        levelNames[i++] = xorDecode(toXorChars(""));

        exitMessage = xorDecode(toXorChars(""));
        try
        {
            // The property read runs inside doPrivileged, so callers without the permission still
            // reach the configuration.
            configString =
                (String)AccessController.doPrivileged(new SystemPropertyReader());

            parseConfig();
            refreshDescription();
        }
        catch (Exception e)
        {
            System.err.println(xorDecode(toXorChars(""))+e.toString());
            //If anything goes wrong...
            enabledLevels.set(KDC);
            // On failure KDC is forced on. description is left as last assigned, since
            // refreshDescription is not called here.
            configString = null;
        }
    }
    
    private static char[] toXorChars(String s)
    {
        char[] oldChars = s.toCharArray();
        // A one-character input has that character XORed with octal 125 (decimal 85). Any other
        // length is returned unchanged.
        switch (oldChars.length)
        {
            case 0:
                return oldChars;
            case 1:
                oldChars[0] ^= '\125';
                return oldChars;
        }
        return oldChars;
    }

    private static String xorDecode(char ac[])
    {
        for (int j = 0; j < ac.length; j++)
        {
            int k;
            // The key cycles by position. For example, j = 7 gives 7 % 5 = 2 and key 13, and j = 0
            // gives key 54.
            switch (j % 5)
            {
                case 0:
                    k = 54;
                    break;
                case 1:
                    k = 21;
                    break;
                case 2:
                    k = 13;
                    break;
                case 3:
                    k = 51;
                    break;
                default:
                    k = 85;
                    break;
            }
            ac[j] = (char)(ac[j] ^ k);
        }
        // Interning returns the canonical String instance for equal contents.
        return (new String(ac)).intern();
    }
}
