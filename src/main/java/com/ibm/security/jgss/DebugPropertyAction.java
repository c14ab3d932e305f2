package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * Reads the debug configuration of the GSS-API classes from the system
 * property com.ibm.security.jgss.debug.
 */
class DebugPropertyAction implements PrivilegedAction<String> {

    @Override
    public String run() {
        // Returns null when the property is not set.
        return System.getProperty("com.ibm.security.jgss.debug");
    }
}
