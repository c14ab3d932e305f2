package com.ibm.security.jgss.mech.spnego;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * This class maintains the ObjectID of the SPNEGO Mechanism
 *
 *
 */


public final class SPNEGOMechOID {

	public static final Oid MechOID;

	private static final String mechOidString;

	static {
		String string = "";

		// Reverses the XOR obfuscation of the OID string
		char[] chars = string.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0: mask = 118; break;
				case 1: mask = 59; break;
				case 2: mask = 10; break;
				case 3: mask = 73; break;
				default: mask = 90;
			}
			chars[i] = (char)(chars[i] ^ mask);
		}
				
		mechOidString = new String(chars).intern();


		Oid oid;
		try {
			oid = new Oid(mechOidString);
		}
		catch (GSSException e) {
			oid = null;
		}

		MechOID = oid;
	}
}
