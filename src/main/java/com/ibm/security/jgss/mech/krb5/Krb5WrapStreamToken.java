/*
 * Handles a wrap token whose bytes are read from an input stream rather than taken from a byte
 * array. The constructor keeps the stream, and unwrap reads one mechanism token from it through
 * readMechToken. It then passes those bytes to the inherited unwrapToken, which returns the token
 * later used to check and hand back the wrapped data.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Krb5WrapStreamToken
        extends Krb5WrapToken {

    /**
     * Stream the token is read from; set only by the constructor and read by unwrap.
     */
    private InputStream input;

    private static final String[] messages3;

    static {
        // message texts are stored encoded and decoded once here
        String[] encoded = new String[]{"", ""};
        messages3 = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            messages3[i] = decode(encoded[i]);
        }
    }

    /**
     * Builds each message by XORing every character with one of five fixed values, picked by the
     * character's index modulo 5, then interns the resulting string.
     */
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 10;
                    break;
                case 1:
                    key = 81;
                    break;
                case 2:
                    key = 113;
                    break;
                case 3:
                    key = 8;
                    break;
                default:
                    key = 85;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /** Creates a token from an InputStream */
    protected Krb5WrapStreamToken(
            int mode,
            InputStream is,
            MessageProp msgProp,
            int sequenceNumber,
            boolean initiator,
            EncryptionKey key,
            Krb5Context ctx)
            throws GSSException {

        super(mode, msgProp, sequenceNumber, initiator, key, ctx);

        // A null stream is rejected with FAILURE at construction, so unwrap is never left without
        // a source to read.
        if (is != null) {
            input = is;
        } else {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages3[1]);
        }
    }

    /**
     * Processes unwrap token emitted by peer's wrap() method and return a new
     * Krb5WrapToken to supplying the wrapped data
     */
    @Override
    BaseToken unwrap()
            throws GSSException {

        // Only a mode 2 token may be unwrapped; any other mode raises FAILURE with the mode passed
        // as the message argument.
        if (mode != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages3[0],
                    new Integer[]{new Integer(mode)});
        }

        return unwrapToken(readMechToken(input));

    }

}
