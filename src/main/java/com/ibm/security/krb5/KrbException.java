/*
 * Defines the Kerberos exception, which carries a numeric return code, a message, an optional
 * KRBError and a class label that toString prints. The message comes from a localized property
 * resource in one of three ways: looked up by key (formatted when args are given), derived from
 * the return code through Krb5's error-message keys, or taken literally. Protected constructors
 * delegate to a public one, which sets a default label, and then replace that label with the
 * subclass's name. Equality and hash code depend only on the return code and the attached
 * KRBError, never on the message or label.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NResource;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.Krb5;

public class KrbException extends Exception {
    private static final long serialVersionUID = 2128533996461728859L;
    private int returnCode;
    private String message;
    private KRBError krbError;
    private String className;
    /**
     * Filled by the static block; constructors pick entries as default class labels and toString
     * uses two entries as resource format keys.
     */
    private static final String[] strings;

    /**
     * A null name keeps the default label set by the delegated constructor, so subclasses may pass
     * null safely.
     */
    protected KrbException(String name, int code) {
        this(code);
        if (name != null)
            className = name;
    }

    protected KrbException(String name, String key, Object args[]) {
        this(key, args);
        if (name != null)
            className = name;
    }

    protected KrbException(String name, int code, String key, Object args[]) {
        this(code, key, args);
        if (name != null)
            className = name;
    }

    protected KrbException(String name, String key, boolean literal) {
        this(key, literal);
        if (name != null)
            className = name;
    }

    public KrbException(String key, Object args[]) {
        this.krbError = null;
        className = KrbException.strings[5];
        // With a null key the message stays null, so toString falls back to the shorter format
        // without a message.
        if (key != null) {
            PropertyResource resource = PropertyResource.getExceptionInstance();
            if (args != null)
                message = resource.getFormattedString(key, args);
            else
                message = resource.getString(key);
        }
    }

    public KrbException(int code) {
        this.krbError = null;
        className = KrbException.strings[7];
        returnCode = code;
        message = errorMessage(code);
    }

    /**
     * The KRBError kept here is what getError returns; KrbAsReqBuilder.sendRequest reads its etype
     * and pre-auth data to build a retry.
     */
    public KrbException(int code, KRBError error) {
        this.krbError = null;
        className = KrbException.strings[2];
        returnCode = code;
        message = errorMessage(code);
        krbError = error;
    }

    /**
     * The code is set after delegation, so the message comes from the key rather than from
     * errorMessage(code).
     */
    public KrbException(int code, String key, Object args[]) {
        this(key, args);
        returnCode = code;
    }

    /**
     * When literal is true, s is the message itself; otherwise s is a resource key looked up in
     * the exception bundle.
     */
    public KrbException(int code, String s, boolean literal) {
        this.krbError = null;
        className = KrbException.strings[0];
        if (literal)
            message = s;
        else
            message = PropertyResource.getExceptionInstance().getString(s);
        returnCode = code;
    }

    public KrbException(String s, boolean literal) {
        this.krbError = null;
        className = KrbException.strings[6];
        if (literal)
            message = s;
        else
            message = PropertyResource.getExceptionInstance().getString(s);
    }

    public KrbException(String key, Object args[], I18NResource resource) {
        this.krbError = null;
        className = KrbException.strings[1];
        // If either key or resource is null, the message stays null.
        if (key != null && resource != null)
            if (args != null)
                message = resource.getFormattedString(key, args);
            else
                message = resource.getString(key);
    }

    public KrbException(int code, String key, Object args[], I18NResource resource) {
        this(key, args, resource);
        returnCode = code;
    }

    protected KrbException(String name, int code, String detail) {
        this(code);
        if (name != null)
            className = name;
        // The message becomes the code's message, a space, then the detail; if the code has no
        // message key, StringBuffer appends the text "null", e.g. "null timeout".
        StringBuffer buffer = new StringBuffer();
        buffer.append(message);
        buffer.append(" ");
        buffer.append(detail);
        message = buffer.toString();
        returnCode = code;
    }

    public int returnCode()  {
        return returnCode;
    }

    public String returnCodeMessage()  {
        // Recomputed from the code each time, so it can differ from getMessage when the message
        // came from a key or a literal.
        return errorMessage(returnCode);
    }

    public static String errorMessage(int code)  {
        PropertyResource resource = PropertyResource.getExceptionInstance();
        // Codes without a mapped key yield null instead of throwing.
        String key = Krb5.getErrorMessageKey(code);
        if (key != null)
            return resource.getString(key);
        else
            return null;
    }

    public String toString()  {
        PropertyResource resource = PropertyResource.getGeneralInstance();
        // A non-null message selects the three-argument format; otherwise only the label and code
        // are formatted.
        if (message != null)
            return resource.getFormattedString(KrbException.strings[4], new Object[]{
                    className, new Integer(returnCode), message
            });

        else
            return resource.getFormattedString(KrbException.strings[3], new Object[]{
                    className, new Integer(returnCode)
            });

    }

    public String getMessage()  {
        return message;
    }

    public KRBError getError()  {
        return krbError;
    }

    public int hashCode()  {
        // Starting from 17 and multiplying by 37 per field; for code 24 with no KRBError the
        // result is 37*17+24 = 653.
        int i = 17;
        i = 37 * i + returnCode;
        if (krbError != null)
            i = 37 * i + krbError.hashCode();
        return i;
    }

    public boolean equals(Object obj)  {
        if (this == obj)
            return true;
        if (!(obj instanceof KrbException))
            return false;
        KrbException ex = (KrbException)obj;
        if (returnCode != ex.returnCode)
            return false;
        // Two exceptions with equal codes are equal only if both KRBErrors are null or they
        // compare equal, matching hashCode.
        return krbError != null ? krbError.equals(ex.krbError) : ex.krbError == null;
    }

    static {
        String[] values = new String[8];
        String[] encoded = { "", "", "", "", "", "", "", "" };
        for (int idx = 0; idx < encoded.length; idx++) {
            char[] chars = encoded[idx].toCharArray();
            int pos = 0;
            // each character is XOR-ed with a mask that repeats every five characters
            while (pos < chars.length) {
                int mask;
                // The mask is chosen by position modulo 5; for example the character at position 7
                // falls in case 2 and is XORed with 80.
                switch (pos % 5) {
                    case 0:
                        mask = 18;
                        break;
                    case 1:
                        mask = 114;
                        break;
                    case 2:
                        mask = 80;
                        break;
                    case 3:
                        mask = 18;
                        break;
                    default:
                        mask = 43;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
                pos++;
            }
            // Each decoded value is interned before being stored in the table.
            values[idx] = new String(chars).intern();
        }
        strings = values;
    }
}
