/*
 * Holds the four optional fields of an initiator negotiation token (mechanism list, context flags,
 * mechanism token and MIC) and converts them to and from DER. Values arrive either through the
 * field constructor, which copies the byte arrays, or through the stream constructor, which runs
 * decode. Encode writes each non-null field under a context tag numbered 0 to 3, and decode
 * dispatches on the same numbers, so the two must stay in step. The getters and toString only read
 * the fields.
 */
package com.ibm.security.jgss.mech.spnego;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.ArrayList;

import org.ietf.jgss.GSSException;

/**
 *
 * This class implements the following ASN.1 structure.
 *
 * <pre>
 * NegotiationToken ::=  CHOICE {
 *     InitNegToken[0] 
 * }
 *
 * InitNegToken ::=  SEQUENCE {
 *     mechTYpes[0] MechTypeList
 * }
 *
 * </pre>
 *
 *
 */
class InitNegToken {

	// ASN.1 attributes
	private MechTypeList mechTypes;
	/**
	 * Each field is null when absent; encode skips null fields and decode leaves unseen ones null.
	 */
	private ContextFlags contextFlags;
	private byte[] mechToken;
	private byte[] mechListMIC;

	public InitNegToken(MechTypeList mechTypes, ContextFlags contextFlags, 
			byte[] mechToken, byte[] mechListMIC)
	{
		this.mechTypes = mechTypes;
		this.contextFlags = contextFlags;
		// Arrays are cloned so later changes by the caller do not alter the token; a null argument
		// leaves the field null.
		if (mechToken != null)
			this.mechToken = mechToken.clone();
		if (mechListMIC != null)
			this.mechListMIC = mechListMIC.clone();
	}

	public InitNegToken(DerInputStream input) throws IOException, GSSException
	{
		decode(input);
	}

	private void decode(DerInputStream input) throws IOException, GSSException
	{
		// An empty sequence leaves every field null.
		DerValue[] seq = input.getSequence(3);
		
		if (seq.length > 0) {

			for (int i = 0; i < seq.length; i ++) {
			    // The low five bits of the tag are its number, so a tag byte of 0xA2 gives 0xA2 &
			    // 0x1f = 2 and selects case 2; a repeated number overwrites the earlier value.
			    switch (seq[i].getTag() & 0x1f) {
				case 0:
					// getData yields the contents of the explicit tag, which hold the full
					// SEQUENCE that the MechTypeList stream constructor reads.
					mechTypes = 
						new MechTypeList(seq[i].getData());
					break;
				case 1:
					contextFlags = 
						new ContextFlags(seq[i].getData());
					break;
				case 2:
					// The tagged contents hold an inner OCTET STRING, matching the extra
					// putOctetString wrapping done in encode.
					mechToken = seq[i].getData().getOctetString();
					break;
				case 3:
					mechListMIC = seq[i].getData().getOctetString();
					break;
				default:
					// Any tag number above 3 rejects the whole token.
					throw new IOException(strings[0]);
				}
			}
		}
	}

	/**
	 * Adds an explicit tag for each present field in ascending order 0 to 3 and wraps them in one
	 * SEQUENCE; with every field null the result is an empty SEQUENCE.
	 */
	public byte[] encode() throws IOException
	{
		ArrayList derVals = new ArrayList();

		if (mechTypes != null) {
			derVals.add(new DerValue(
				DerValue.createTag((byte)0x80, true, (byte)0),
				mechTypes.encode()));
		}

		if (contextFlags != null) {
			derVals.add(new DerValue(
				DerValue.createTag((byte)0x80, true, (byte)1),
				contextFlags.encode()));
		}
				
		if (mechToken != null)
		{		
			// The bytes are first encoded as an OCTET STRING and that encoding becomes the
			// contents of tag 2, which decode unwraps with getOctetString.
			DerOutputStream derOut = new DerOutputStream();
			derOut.putOctetString(mechToken);
			derVals.add(new DerValue(
				DerValue.createTag((byte)0x80, true, (byte)2),
					derOut.toByteArray()));
		}

		if (mechListMIC != null)
		{		
			DerOutputStream derOut = new DerOutputStream();
			derOut.putOctetString(mechListMIC);
			derVals.add(new DerValue(
				DerValue.createTag((byte)0x80, true, (byte)3),
					derOut.toByteArray()));
		}

		DerValue[] combined = new DerValue[derVals.size()];
		derVals.toArray(combined);

		DerOutputStream out = new DerOutputStream();
			out.putSequence(combined);
			return out.toByteArray();
	}


    
	public MechTypeList getMechTypes()
	{
		return mechTypes; 
	}    

	public ContextFlags getContextFlags()
	{
		return contextFlags; 
	}

	public byte[] getMechListMIC() 
	{
		return mechListMIC;
	}
	

	public byte[] getMechToken() 
	{
		return mechToken;
	}
	

	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();

		buf.append(strings[5]);
				
		if (mechTypes != null)
			buf.append(strings[1] + mechTypes.toString());
				
		if (contextFlags != null)
			buf.append(strings[6] + contextFlags.toString());

		if (mechToken != null)
			buf.append(strings[3] + bytesToString(mechToken));

		if (mechListMIC != null)
			buf.append(strings[2] + bytesToString(mechListMIC));

		buf.append(strings[4]);

		return buf.toString();

	}
	
	/**
	 * Writes each byte as a signed decimal followed by a space, so the bytes 0x01 and 0xFF become
	 * "1 -1 ".
	 */
	private String bytesToString(byte[] bytes)
	{
		StringBuffer buf = new StringBuffer();
		for ( int i = 0; i < bytes.length; i++)
			buf.append(Byte.toString(bytes[i]) + " ");
			return buf.toString();
	}

	// Reverses the XOR obfuscation of the string constants
	private static String decodeString(String encoded)
	{
		// Each character is XORed with one of five masks picked by its position modulo 5, so
		// position 7 uses the case 2 mask; the result is interned.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0: mask = 101; break;
			case 1: mask = 80; break;
			case 2: mask = 60; break;
			case 3: mask = 111; break;
			default: mask = 111; break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	private static final String[] strings;

	static 
	{
		// Entries are filled in index order and looked up by index in decode and toString.
		String[] saved_strings = new String[7];
		int count = -1;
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
