package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * This class represents the Krb5WrapToken V2 token.
 *
 */
class Krb5WrapToken2 extends Krb5Token {

    /**
     * The raw application data.
     */
    private byte[] data;

    private int offset;

    private int length;

    /**
     * The unwrapped application data.
     */
    private byte[] unwrappedData;

    /**
     * Messages for the exceptions and debug output of this class.
     */
    private static final String[] messages;

    // The strings are stored XOR-encoded and decoded once when the class loads.
    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
        };
        messages = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            messages[index] = decode(encoded[index]);
        }
    }

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 16;
                    break;
                case 1:
                    mask = 39;
                    break;
                case 2:
                    mask = 21;
                    break;
                case 3:
                    mask = 49;
                    break;
                default:
                    mask = 36;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Creates a Krb5WrapTokenV2 object from the given Kerberos EncryptionKey,
     * and the given application data.
     *
     * @param data
     *            the application data
     * @param offset
     *            starting offset of the data
     * @param len
     *            the length of the data
     * @param seqNumber
     *            the sequence number of this token
     */
    protected Krb5WrapToken2 (int tokenType, byte[] data, int offset, int len, MessageProp msgProp,
                              int seqNumber, boolean initiator, EncryptionKey key, byte[] flags)
      throws GSSException {
        super (tokenType, msgProp, seqNumber, initiator, key, flags);
        this.setData (data, offset, len, flags);
    }

    /**
     * Creates an empty Krb5WrapTokenV2 using the given flags.
     *
     * @param tokenType the type of this token
     * @param msgProp the message properties
     * @param seqNumber the sequence number of this token
     * @param flags The token flags.
     */
    protected Krb5WrapToken2 (int tokenType, MessageProp msgProp,
         int seqNumber, boolean initiator, EncryptionKey key, byte[] flags)
       throws GSSException {
        super (tokenType, msgProp, seqNumber, initiator, key, flags);
    }

    /**
     * Creates a Krb5WrapTokenV2 object that carries a checksum and the received header.
     *
     * @param data The application data.
     * @param offset The offset of the data.
     * @param len The length of the data.
     * @param msgProp The message properties
     * @param seqNumber The sequence number of this token.
     * @param checksum The checksum.
     * @param receivedHeader The header of the received token.
     * @param flags The token flags.
     */
    private Krb5WrapToken2 (int tokenType, byte[] data, int offset, int len, MessageProp msgProp,
                            int seqNumber, boolean initiator, EncryptionKey key,
                            byte[] checksum, byte[] receivedHeader, byte[] flags)
      throws GSSException {
        super (tokenType, msgProp, seqNumber, initiator, key, checksum, receivedHeader, flags);
        this.setData (data, offset, len, flags);
    }

    /**
     * Sets the data for this Krb5WrapTokenV2. The data is copied unless it
     * covers the whole given array.
     *
     * @param data the array of bytes to be read
     * @param offset the starting offset
     * @param len the length of data to be read
     * @param flags the token flags
     */
    private void setData (byte [] data, int offset, int len, byte[] flags)
       throws GSSException {

        if (data == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                messages[3]);
        }

            this.data = data;
            this.offset = offset;
            this.length = len;
            if (offset != 0 || (data.length - offset) != len) {
                if ((data.length - offset) < len) {
                    I18NException.throwGSSException(GSSException.FAILURE, 0,
                        messages[2], new Integer[]{new Integer (data.length),
                        new Integer(offset), new Integer(len)});
                }

                byte[] newData = new byte[len];
                System.arraycopy (data,  offset,  newData, 0, len);
                this.data = newData;
                this.offset = 0;
            }

            if (flags != null) {
                this.flags = flags;
            }

            if (tokenType == 3) {
                this.unwrappedData = new byte[this.length];
                System.arraycopy (this.data,  this.offset,  this.unwrappedData, 0, this.length);
            }
    }
    /**
     * Builds the Krb5WrapTokenV2 token from the header and the checksum.
     *
     * @exception GSSException
     *                if this token is not of type 1 or the token cannot be
     *                built.
     */
    @Override
    byte[] wrap () throws GSSException {
        if (tokenType != 1) {
            I18NException.throwGSSException(
                GSSException.UNAVAILABLE, 0, messages[17], new Integer[]{
                new Integer (tokenType)});
        }

        byte[] wrapToken = null;
        ByteArrayOutputStream oStream;

        try {
            if (debug.on(6)) {
                debug.out(6, 
                    messages[15]+ this.length + messages[14] + this.offset  + messages[16]);
                debug.out(6, this.data);
            }

            oStream = new ByteArrayOutputStream();
            byte header[] = buildHeader();

            oStream.write(header);
            byte checksum[];
            int usage = initiator ? 25 : 23;
            checksum = checksum(header, data, key, usage, true);
            oStream.write(checksum);
            wrapToken = oStream.toByteArray();
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            I18NException.throwGSSException(
                GSSException.FAILURE, 0, messages[18], new String[]{e.toString()});
        }

        return wrapToken;
    }

    /**
     * Returns an unwrapped Krb5WrapTokenV2 object.
     *
     * @throws GSSException
     *             if an error occurs during unwrapping.
     */
    @Override
    BaseToken unwrap () throws GSSException {
        if (tokenType != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                messages[1], new Integer[]{new Integer (tokenType)});
        }

        if (debug.on(10)) {
            debug.out(10, messages[0]);
            debug.out(10, data);
        }

        return toVerifiedToken (data);
    }

    /**
     * Parses the given token and creates a Krb5WrapTokenV2 of type 3 from it.
     *
     * @param inBuf
     *            the token bytes
     * @throws GSSException
     *             if the token cannot be parsed.
     */
    protected BaseToken toVerifiedToken (byte[] inBuf)
       throws GSSException {

        try {
            ParsedToken parsedToken = parse (inBuf);

            int seqNumber = new ChecksumHelper().decodeSeqNoCipher(parsedToken.getSequenceBytes(), this.initiator, key);

            MessageProp inMsgProp = new MessageProp(false);

            return new Krb5WrapToken2 (3, data, offset, length, inMsgProp, seqNumber, initiator, key,
                parsedToken.getChecksum(), parsedToken.getHeader(), parsedToken.getFlags());
        } catch (GSSException e){
            throw e;
        } catch (Exception e) {
            I18NException.throwGSSException(
                GSSException.FAILURE, 0, messages[4], new String[]{e.toString()});
            return null;
        }
    }

    @Override
    void verify (byte[] data, int offset, int len) throws GSSException {

        if (tokenType != 3) {
            I18NException.throwGSSException(
                GSSException.UNAVAILABLE, 0, messages[9], new Integer[]{
                new Integer (tokenType)});
        }

        int usage;
        byte[] data1 = new byte[len];
        System.arraycopy(data, offset, data1, 0, len);

        usage = initiator ? 23 : 25;

        byte[] checksum = checksum(this.receivedHeader, data1, this.key,
                                   usage, true);

        if (debug.on(10)) {
            debug.out(10,
                messages[5] + Thread.currentThread().getName()
                + messages[10]);
            debug.out(10, messages[8]);
            debug.out(10, checksum);
            debug.out(10, messages[12]);
            debug.out(10, data1);
            debug.out(10, messages[11]);
            debug.out(10, messages[6] + usage);
        }

        if (!Arrays.equals(checksum, this.checksum)) {
            I18NException.throwGSSException(GSSException.BAD_MIC, 0,
                messages[7]);
        }
    }

    /**
     * Returns the unwrapped application data encapsulated in this
     * Krb5WrapTokenV2.
     *
     * Constraint: this Krb5WrapTokenV2 must be of type 3.
     */
    @Override
    byte[] getUnwrappedData () throws GSSException {
        if (tokenType == 3) {
            return unwrappedData;
        }
        I18NException.throwGSSException(
                GSSException.UNAVAILABLE, 0, messages[13], new Integer[]{
                new Integer (tokenType)});
        return null;
    }
}
