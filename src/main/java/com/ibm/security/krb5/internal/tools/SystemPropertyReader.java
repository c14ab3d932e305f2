package com.ibm.security.krb5.internal.tools;

import java.security.PrivilegedAction;

class SystemPropertyReader implements PrivilegedAction
{
    final KinitOptions owner;
    private static final String propertyName;
    
    SystemPropertyReader(final KinitOptions owner) {
        super();
        this.owner = owner;
    }
    
    @Override
    public Object run() {
        // A name that is hidden counts as not set
        return SystemPropertyReader.propertyName.isEmpty() ? null : System.getProperty(SystemPropertyReader.propertyName);
    }
    
    static {
        // The property name is stored XOR-encoded with a five-character key
        final char[] charArray = "".toCharArray();
        for (int i = 0; i < charArray.length; ++i) {
            charArray[i] ^= ((i % 5 == 0) ? '5' : ((i % 5 == 1) ? ':' : ((i % 5 == 2) ? '9' : ((i % 5 == 3) ? '1' : '<'))));
        }
        propertyName = new String(charArray).intern();
    }
}
