/*
 * Decodes a token through KrbTokenDecoder and, when the token holds a KRB-ERROR, keeps its error
 * code, text and data for callers. All parsing happens in the constructor, and the getters only
 * return what it stored. Any exception raised while decoding is passed on through I18NException
 * using messageKey.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.KRBError;

/**
 * decode error response from server.
 *
 */

public class Krb5TokenErrorUtil {

    static final int TOKEN_TYPE = 2;   // will be passed to the KrbTokenDecoder


    private KrbTokenDecoder decoder = null;
    private KRBError errorToken = null;
    
    /**
     * These -1 and null defaults stay in place when the token is not an error token.
     */
    public int errorCode= -1;
    public String eText = null;
    public byte[] eData = null;
    
    private boolean errorTokenFlag =false;;

    private static final String messageKey = decode(""); // key of the I18N error message

    /**
     * Reverse the XOR masking applied to the stored message key
     */
    private static String decode(String s) {
	int[] key = {119, 27, 104, 108, 35};
	char[] chars = s.toCharArray();
	for (int i = 0; i < chars.length; i++) {
	    chars[i] = (char) (chars[i] ^ key[i % 5]);
	}
	return new String(chars).intern();
    }
  

    public Krb5TokenErrorUtil(byte[] data, int offset, int length)
			throws Exception 
    {
    try {
    
    	decoder = new KrbTokenDecoder(TOKEN_TYPE, data, offset, length);

	// The decoder returned here reports the token kind through its state.
	KrbTokenDecoder inner = (KrbTokenDecoder) decoder.decode();
    
	int tag = inner.getState();
	// tag 3 marks a KRB-ERROR token
	if (tag == 3) {
	    errorToken = inner.getKrbError();
	    errorTokenFlag = true;
	    errorCode = errorToken.errorCode;
	    eText = errorToken.eText;
	    eData = errorToken.eData;
	    return;
	}
	    // For any other tag the error fields keep their defaults.
	    errorTokenFlag = false;
    }
    catch (Exception e) {
	// Failures from decoding, from the cast or from reading fields all end here, with the original
	// exception's text as the only message argument.
	I18NException.throwException(messageKey, new String[]{e.toString()});
    }
    }


    /**
     * Check this before reading the error fields, which are only filled in for error tokens.
     */
    public final boolean isErrorToken() {
	return errorTokenFlag;
    }

    public final int getErrorCode() {
	return errorCode;
    }

    public final String getErrorString() {
	return eText;
    }

    /**
     * Returns the array held in the field itself, so changes made by the caller show up in this
     * object.
     */
    public final byte[] getEData() {
	return eData;
    }
	
}
