/*
 * Wraps an array of GSS mechanism OIDs and converts it to and from a DER SEQUENCE OF OBJECT
 * IDENTIFIER. The array and string constructors reject null or empty input, while decode accepts
 * whatever the stream holds. Encode and decode both pass each OID through its dotted string form
 * to move between Oid and ObjectIdentifier.
 */
package com.ibm.security.jgss.mech.spnego;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Provides the MechTypeList for use in SPNEGO <BR>
 * <pre>
 * <p>This class is used to process the following ASN.1 fragment.
 * <li>MechTypeList ::=  SEQUENCE OF MechType
 * </pre>
 *
 */


class MechTypeList {

	// ASN.1 attributes
	private Oid[] oids;

	public MechTypeList(Oid[] oids) 
	{
		// Null or zero length both raise IllegalArgumentException; otherwise the array is cloned
		// so the caller cannot change it later.
		if( (oids == null) || ((oids != null) && (oids.length == 0)) ) {
			throw new IllegalArgumentException( strings[1]);
		} else {
			this.oids = oids.clone();
		}
	}

	public MechTypeList(String oids[])  throws IllegalArgumentException
	{
		if( (oids == null) || ((oids != null) && (oids.length == 0)) ) {
			throw new IllegalArgumentException( strings[3]);
		} else {
			this.oids = new Oid[oids.length];
	
			// Any string that Oid cannot parse aborts the whole list with
			// IllegalArgumentException, and the original exception is not kept.
			try {
				for (int i = 0; i < oids.length; i++) {
					this.oids[i] = new Oid(oids[i]);
				}
			} catch (Exception e) {
				throw new IllegalArgumentException( strings[2]);
			}
		}
	}

	public MechTypeList(DerInputStream input) throws GSSException, IOException
	{
		decode(input);
	}
	
	private void decode(DerInputStream input) throws GSSException, IOException
	{
		// Unlike the constructors, an empty sequence is accepted here and yields a zero-length
		// array.
		DerValue[] seq = input.getSequence(3);
		this.oids = new Oid[seq.length];
		for(int i = 0; i < seq.length; i++) {
			// toByteArray returns the element's full tag, length and value, which ObjectIdentifier
			// parses from a fresh stream.
			ObjectIdentifier tempOid = 
				new ObjectIdentifier(new DerInputStream(seq[i].toByteArray()));
			oids[i] = new Oid(tempOid.toString());
		}
	}

	public byte[] encode() throws IOException
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		
		// OID encodings are concatenated in array order and then wrapped once as SEQUENCE
		// contents, so two OIDs give one SEQUENCE holding two OID encodings.
		for( int i = 0; i < oids.length; i++) {
			ObjectIdentifier id = new ObjectIdentifier(oids[i].toString());	
			DerOutputStream out = new DerOutputStream();
			out.putOID(id);
			buf.write(out.toByteArray());
		}

		DerValue der = new DerValue(DerValue.tag_Sequence, buf.toByteArray());

		buf.close();
		return der.toByteArray();
		
	}

	/**
	 * Returns a copy, so callers cannot reorder or replace the stored OIDs.
	 */
	public Oid[] getOids() { return oids.clone(); }

	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append(strings[0]);
		
		// Each OID goes on its own line after the header.
		for (int i = 0; i < oids.length; i++) {
			buf.append(oids[i] + "\n");
		}

		buf.append("");

		return buf.toString();
	}

	// Reverses the XOR obfuscation of the string constants
	private static String decodeString(String encoded)
	{
		// Each character is XORed with one of five masks chosen by its position modulo 5; the
		// result is interned.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0: mask = 121; break;
			case 1: mask = 27; break;
			case 2: mask = 44; break;
			case 3: mask = 125; break;
			default: mask = 19; break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	private static final String[] strings;

	static 
	{
		String[] saved_strings = new String[4];
		int count = -1;
		saved_strings[++count]=decodeString("");
		saved_strings[++count]=decodeString("");
		saved_strings[++count]=decodeString("");
		saved_strings[++count]=decodeString("");
		strings = saved_strings;
	}
}
