/*
 * Unwraps a wrap token whose bytes come from an InputStream instead of a byte array. The
 * constructor keeps the stream and uses the parent constructor that sets no data range, so unwrap
 * is the path this type serves. In mode 2, unwrap reads the mechanism token from the stream with
 * readMechToken and passes the bytes to the inherited unwrapToken, which checks the checksum and
 * decrypts sealed data.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Krb5StreamWrapToken2 extends Krb5WrapToken3
{
    private static final String[] strings;
    /**
     * Source of the token bytes, assigned only when non-null; a null stream makes the constructor
     * call throwGSSException with FAILURE instead.
     */
    private InputStream stream;
    
    protected Krb5StreamWrapToken2(final int mode, final InputStream stream, final MessageProp messageProp, final int seqNumber, final boolean initiator, final EncryptionKey encryptionKey, final Krb5Context krb5Context) throws GSSException {
        super(mode, messageProp, seqNumber, initiator, encryptionKey, krb5Context);
        if (stream != null) {
            this.stream = stream;
        }
        else {
            I18NException.throwGSSException(GSSException.FAILURE, 0, Krb5StreamWrapToken2.strings[0]);
        }
    }
    
    @Override
    BaseToken unwrap() throws GSSException {
        // Only mode 2 (unwrap) is accepted; any other mode is reported as FAILURE, with the mode
        // number passed as the message argument.
        if (this.mode != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, Krb5StreamWrapToken2.strings[1], new Integer[] { new Integer(this.mode) });
        }
        // The stream is consumed here, so a second unwrap call reads from wherever the previous
        // read left the stream.
        return this.unwrapToken(this.readMechToken(this.stream));
    }
    
    static {
        // decodes the obfuscated message strings
        final String[] decoded = new String[2];
        // Slots are filled in state order: next starts at -1, so the first pass takes the default
        // branch, writes slot 0 and moves to state 0, which writes slot 1 and leaves the loop.
        // Each character is XORed with one of five values chosen by its position modulo 5.
        int index = 0;
        String s = "";
        byte next = -1;
        while (true) {
            final byte current = next;
            final char[] charArray = s.toCharArray();
            for (int length = charArray.length, i = 0; i < length; ++i) {
                final int key;
                switch (i % 5) {
                    case 0:
                        key = 89;
                        break;
                    case 1:
                        key = 76;
                        break;
                    case 2:
                        key = 15;
                        break;
                    case 3:
                        key = 84;
                        break;
                    default:
                        key = 100;
                        break;
                }
                charArray[i] ^= (char) key;
            }
            switch (current) {
                case 0: {
                    decoded[index] = new String(charArray).intern();
                    break;
                }
                default: {
                    decoded[index] = new String(charArray).intern();
                    index = 1;
                    s = "";
                    next = 0;
                    continue;
                }
            }
            break;
        }
        strings = decoded;
    }
}
