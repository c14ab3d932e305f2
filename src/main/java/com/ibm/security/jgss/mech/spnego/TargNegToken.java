/*
 * Holds the acceptor's reply in a negotiation (a result code, the chosen mechanism OID, a response
 * token and a MIC, each optional) and converts it to and from DER. As with the initiator token,
 * encode writes each present field under a context tag numbered 0 to 3, and decode dispatches on
 * the same numbers. The GSSUtil.useMSInterop setting changes both directions: decode then ignores
 * a received MIC, and encode sends the response token in the MIC field when no MIC is set. MIC
 * debug output depends on the context debug category.
 */
package com.ibm.security.jgss.mech.spnego;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSUtil;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * This class implements the following ASN.1 structure.
 *
 * <pre>
 * NegotiationToken ::=  CHOICE {
 *     NegTargToken[1]
 * }
 *                                                                                        
 * NegTargToken ::=  SEQUENCE {
 *     negResult[0] ENUMERATED {
 *         success (0),
 *         incomplete (1),
 *         reject (2)
 *     } OPTIONAL,
 *     supportedMech[1] OBJECT IDENTIFIER OPTIONAL,
 *     responseToken[2] OCTET STRING OPTIONAL,
 *     remOctetString[3] OCTET STRING OPTIONAL
 * }
 * </pre>
 *
 */
class TargNegToken {

	// ASN.1 attributes
	private Integer negResult;
	private Oid supportedMech;
	private byte[] responseToken;
	private byte[] mechListMIC;

	/**
	 * Values of negResult, matching the ENUMERATED success, incomplete and reject codes.
	 */
	public final static int ACCEPT_COMPLETED = 0;
	public final static int ACCEPT_INCOMPLETE = 1;
	public final static int REJECT = 2;

	private static Debug debug = new Debug();
	/**
	 * Instance initializers run before the constructor body, so this flag is already set when the
	 * stream constructor calls decode.
	 */
	private boolean debugEnabled = debug.on(Debug.OPTS_CAT_CONTEXT);
	/**
	 * One encoder is shared by every instance.
	 */
	private static HexDumpEncoder hexEncoder = new HexDumpEncoder();

    
	public TargNegToken(Integer negResult, Oid supportedMech, 
		byte[] responseToken, byte[] mechListMIC)
	{
		this.negResult = negResult;
		this.supportedMech = supportedMech;
		// Arrays are cloned so later changes by the caller do not alter the token; a null argument
		// leaves the field null.
		if (responseToken != null)
			this.responseToken = responseToken.clone();
		if (mechListMIC != null) 
			this.mechListMIC = mechListMIC.clone();
	}

	public TargNegToken(DerInputStream input) throws IOException, GSSException
	{
		decode(input);
	}

	private void decode(DerInputStream input) throws IOException, GSSException
	{
		// An empty sequence leaves every field null; a repeated tag number overwrites the earlier
		// value.
		DerValue[] seq = input.getSequence(3);
		
		if (seq.length > 0) {

			for (int i = 0; i < seq.length; i ++) {
				switch (seq[i].getTag() & 0x1f) {
				case 0:
					// The ENUMERATED value is narrowed with intValue, so an encoded 1 yields
					// ACCEPT_INCOMPLETE.
					negResult = new Integer(
	seq[i].getData().getEnumerated().intValue());
					break;
				case 1:
					// The OID is converted through its dotted string form into an Oid.
					supportedMech = new Oid(
						seq[i].getData().getOID().toString());
					break;
				case 2:
					responseToken = seq[i].getData().getOctetString();
					break;
				case 3:
					// With interop on, the field is skipped and mechListMIC stays null, yet the
					// case still breaks, so no exception is raised.
					if(!GSSUtil.useMSInterop()) {
						mechListMIC = seq[i].getData().getOctetString();
						if (debugEnabled)
							debug.out(Debug.OPTS_CAT_CONTEXT, strings[0] + encodeHex(mechListMIC));
					}
						break;
				default:
					// Any tag number above 3 rejects the whole token.
					throw new IOException(strings[1]);
				}
			}
		}
	}

	public byte[] encode() throws IOException
	{
		ArrayList derVals = new ArrayList();
		if (negResult != null) {
			DerOutputStream derOut = new DerOutputStream();
			// negResult goes through its decimal string to a BigInteger, so REJECT is written as
			// ENUMERATED 2.
			derOut.putEnumerated(new BigInteger(negResult.toString()));
			derVals.add(new DerValue(
				DerValue.createTag((byte)0x80, true, (byte)0),
				derOut.toByteArray()));
		}

		if (supportedMech != null) {
			DerOutputStream derOut = new DerOutputStream();
			derOut.putOID(new ObjectIdentifier(supportedMech.toString()));
			derVals.add(new DerValue(
				DerValue.createTag((byte)0x80, true, (byte)1), derOut.toByteArray()));
		}
				
		if (responseToken != null) {
			DerOutputStream derOut = new DerOutputStream();
			derOut.putOctetString(responseToken);
			derVals.add(new DerValue(
				DerValue.createTag((byte)0x80, true, (byte)2), 
				derOut.toByteArray()));
		}

		// A MIC that was set is always written as is; the interop branch only fills field 3 when
		// the MIC is null.
		if (mechListMIC != null) {
			DerOutputStream derOut = new DerOutputStream();
			derOut.putOctetString(mechListMIC);
			derVals.add(new DerValue(
				DerValue.createTag((byte)0x80, true, (byte)3),
				derOut.toByteArray()));
		} else {
			if(GSSUtil.useMSInterop() && (responseToken != null)) {
				// With MS interop, the response token is also sent as the mechListMIC
				if (debugEnabled)
					debug.out(Debug.OPTS_CAT_CONTEXT, strings[2]);

				// For example, with interop on, a null MIC and a 10-byte response token, fields 2
				// and 3 both carry the same 10-byte OCTET STRING; with no response token, field 3
				// is left out.
				DerOutputStream derOut = new DerOutputStream();
				derOut.putOctetString(responseToken);

				derVals.add(new DerValue(
					DerValue.createTag((byte)0x80, true, (byte)3), 
					derOut.toByteArray()));
			}
		}

		DerValue[] combined = new DerValue[derVals.size()];
		derVals.toArray(combined);

		// Present fields appear in ascending tag order; if all are null the result is an empty
		// SEQUENCE.
		DerOutputStream out = new DerOutputStream();
			out.putSequence(combined);
			return out.toByteArray();
	}


    
	public Integer getNegResult()
	{
		return negResult; 
	}   

	public Oid getSupportedMech()
	{
		return supportedMech;
	}

	public byte[] getResponseToken() 
	{
		return responseToken;
	}

	public byte[] getMechListMIC() 
	{
		return mechListMIC;
	}
	

	@Override
	public String toString()
	{
		// Only non-null fields are shown, the binary ones as hex dumps, between a fixed header and
		// trailer.
		StringBuffer buf = new StringBuffer();

		buf.append(strings[5]);
				
		if (negResult != null)
			buf.append(strings[4] + negResult.toString());

		if (supportedMech != null)
			buf.append(strings[8] + supportedMech.toString());

		if (responseToken != null)
			buf.append(strings[7] + encodeHex(responseToken));

		if (mechListMIC != null)
			buf.append(strings[3] + encodeHex(mechListMIC));

		buf.append(strings[6]);

		return buf.toString();

	}

	/**
	 * Renders the bytes as a hex dump using the shared encoder.
	 */
	private String encodeHex(byte[] bytes) {
		return hexEncoder.encode( bytes ).toString();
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
			case 0: mask = 124; break;
			case 1: mask = 115; break;
			case 2: mask = 116; break;
			case 3: mask = 10; break;
			default: mask = 56; break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
	
	private static final String[] strings;

	static 
	{
		// Entries are filled in index order and looked up by index in decode, encode and toString.
		String[] saved_strings = new String[9];
		int count = -1;
		saved_strings[++count]=decodeString("");
		saved_strings[++count]=decodeString("");
		saved_strings[++count]=decodeString("");
		saved_strings[++count]=decodeString("");
		saved_strings[++count]=decodeString("");
		saved_strings[++count]=decodeString("");
		saved_strings[++count]=decodeString("");
		saved_strings[++count]=decodeString("");
		saved_strings[++count]=decodeString("");
		strings = saved_strings;
	}
}
