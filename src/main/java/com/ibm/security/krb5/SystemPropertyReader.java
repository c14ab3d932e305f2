package com.ibm.security.krb5;

import java.security.PrivilegedAction;

/**
 * An action to retrieve a system property. See {@link PrivilegedAction}
 * 
 * 
 */
final class SystemPropertyReader implements PrivilegedAction {
	private static final String propertyName;

	/*
	 * To retrieve the system property.
	 */
	@Override
	public Object run() {
		// A name that is hidden counts as not set
		return propertyName.isEmpty() ? null : System.getProperty(propertyName);
	}

	static {
		// The property name is stored masked with a repeating five-value XOR key.
		final int[] mask = { 26, 28, 15, 81, 102 };
		char x[] = "".toCharArray();
		for (int distort = 0; distort < x.length; distort++) {
			x[distort] = (char) (x[distort] ^ mask[distort % mask.length]);
		}
		propertyName = new String(x).intern();
	}
}
