package com.ibm.security.krb5.internal.tools;

import java.security.PrivilegedAction;

class ConfigPropertyReader implements PrivilegedAction
{
    final KinitOptions owner;
    private static final String propertyName;
    
    ConfigPropertyReader(final KinitOptions owner) {
        super();
        this.owner = owner;
    }
    
    @Override
    public Object run() {
        // A name that is hidden counts as not set
        return ConfigPropertyReader.propertyName.isEmpty() ? null : System.getProperty(ConfigPropertyReader.propertyName);
    }
    
    static {
        // The property name is stored XOR-encoded with a five-character key
        final char[] charArray = "".toCharArray();
        for (int i = 0; i < charArray.length; ++i) {
            charArray[i] ^= ((i % 5 == 0) ? 'h' : ((i % 5 == 1) ? '7' : ((i % 5 == 2) ? '\u0004' : ((i % 5 == 3) ? '\u0019' : 'B'))));
        }
        propertyName = new String(charArray).intern();
    }
}
