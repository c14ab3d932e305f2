/*
 * Builds and checks Kerberos wrap tokens, where token id 1 is outgoing data to wrap, id 2 is a
 * received token to unwrap, and id 3 carries the recovered plaintext. wrap() joins the base-class
 * header and the plain sequence bytes into a 16-byte header, then either appends the data and a
 * keyed checksum or encrypts the data together with a trailing header copy. unwrap() parses the
 * token, verifies the checksum or decrypts, decodes the sequence number and returns a new id-3
 * token holding the plaintext. When a received header is supplied, the privacy flag comes from its
 * byte 2; otherwise it comes from the MessageProp.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.crypto.CryptoEngine;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class WrapToken extends BaseToken2 {

    /**
     * Once the constructor finishes, this array starts at index 0 and spans exactly length bytes,
     * so wrap() can write it whole.
     */
    private byte[] data ;
    private int offset;
    private int length;
    private byte[] payload;
    private Debug debug = new Debug();
    private boolean privacy = false;

    /**
     * The 16 bytes hold the assembled header followed by the plain sequence bytes.
     */
    static final int HEADER_LENGTH = 16;
    private static final int SEALED_HEADER_LENGTH = 16;

    WrapToken(int tokenId, byte[] data, int offset, int len,
	MessageProp inputProp, int seqNumber, boolean initiator, 
	EncryptionKey key, byte[] receivedHeader) throws GSSException {

        super(tokenId, receivedHeader, inputProp, seqNumber, initiator, key); //upcall
	if (data == null) {
	    I18NException.throwGSSException(GSSException.FAILURE, 0, strings[3]);
	}

	this.data = data;
	this.offset = offset;
	this.length = len;
        this.privacy = inputProp.getPrivacy();
	// The data is copied whenever it is not already an exact whole array; for example, a 20-byte
	// array with offset 4 and len 10 becomes a new 10-byte array with offset 0.
	if (offset != 0 || (data.length - offset != len)) {

            // correct if necessary
	    if (data.length - offset < len) {
                I18NException.throwGSSException(GSSException.FAILURE, 0, strings[4],
                    new Integer[] { new Integer(data.length), new Integer(offset),
                                  new Integer(len) });
	    }
	    byte[] b = new byte[len];
	    System.arraycopy(data, offset, b, 0, len);
	    this.data = b;
	    this.offset = 0;
	}
	
	// Only id 3 tokens, the ones unwrapData creates, keep a separate payload copy for
	// getPayload().
	if (tokenId == 3) {
	    this.payload = new byte[length];
	    System.arraycopy(this.data, this.offset, payload, 0, length);
	}
        if (receivedHeader != null) {
            this.receivedHeader = receivedHeader;
            // The flag bit in received header byte 2 overrides whatever privacy the caller's
            // MessageProp asked for, and the caller's MessageProp is updated to match.
            if ((this.receivedHeader[2] & privacyMask[0]) == privacyMask[0]) {
	        inputProp.setPrivacy(true);
	    } else {
	        inputProp.setPrivacy(false);
	    }
        }
        // The privacy flag is read again so that it reflects any override taken from the header.
        this.privacy = inputProp.getPrivacy();
    }

    protected WrapToken(int tokenId, byte[] receivedHeader, MessageProp inputProp,
      int seqNumber, boolean initiator, 
      EncryptionKey key) throws GSSException {
	super(tokenId, receivedHeader, inputProp, seqNumber, initiator, key);
        if (receivedHeader != null) {
            this.receivedHeader = receivedHeader;
            if ((this.receivedHeader[2] & privacyMask[0]) == privacyMask[0]) {
	        inputProp.setPrivacy(true);
	    } else {
		inputProp.setPrivacy(false);
	    }
        }
        this.privacy = inputProp.getPrivacy();
    }

    @Override
    byte[] getPayload() throws GSSException {
        if (tokenId == 3) {
	    return payload;
        }
	I18NException.throwGSSException(GSSException.FAILURE, 0, strings[2],
             new Integer[] { new Integer(tokenId) });
        return null;
    }

    @Override
    byte[] wrap() throws GSSException {
	// Only id 1 tokens can be wrapped.
	if (tokenId != 1) {
	    I18NException.throwGSSException(GSSException.FAILURE, 0, strings[18], new Integer[] { new Integer(tokenId) });
	}

	try {
	    if (debug.on(6)) {
	        debug.out(6, strings[5] + length + strings[16] + offset + strings[9]);
	        debug.out(6, data);
            }

	    ByteArrayOutputStream result = new ByteArrayOutputStream();
	    byte[] header = assembleHeader();

	    byte[] seqNum = (new ChecksumHelper()).plainSeqBytes(seqNumber, initiator, key);
	    debug.out(10, strings[7]);
	    debug.out(10, seqNum);

	    int keyUsage;
	    byte[] checksum = null;
	    byte[] encData = null;

	    byte[] header1 = new byte[HEADER_LENGTH];
	    // The header comes first and the sequence bytes follow it, so together they must fit
	    // within the 16-byte buffer.
	    System.arraycopy(header, 0, header1, 0, header.length);
	    System.arraycopy(seqNum, 0, header1, header.length, seqNum.length);

	    // The initiator wraps with key usage 24 and the acceptor with 22; unwrapData picks the
	    // opposite value so that both peers agree.
	    keyUsage = (initiator ? 24 : 22);
		
	    if (!privacy) {
	        if (debug.on(6)) {
		    debug.out(6, strings[12]);
		}
		// The checksum covers header1 before bytes 4 and 5 are set. For a 12-byte checksum those
		// bytes then become 0 and 12.
		checksum = checksum(header1, data, offset, length, keyUsage, key);
		// store the checksum length in the header
		header1[4] = (byte)(checksum.length>>>8);
		header1[5] = (byte)(checksum.length);
	    } else {
		if (debug.on(6)) {
	            debug.out(6, strings[6]);
                }
                // The plaintext is followed by a copy of the 16-byte header before encryption;
                // unwrapData strips these trailing bytes after decrypting.
                byte[] temp = new byte[length + header1.length];
                System.arraycopy(data, offset, temp, 0, length);
                System.arraycopy(header1, 0, temp, length, header1.length);

		EncryptedData encryptedData = new EncryptedData(key, temp, null, keyUsage);
		encData = encryptedData.getBytes();
	    }

	    // The output is the header, then either the plain data plus its checksum or the ciphertext
	    // alone.
	    result.write(header1);
	    if (encData == null) {
	        result.write(data);
	        result.write(checksum);
	    } else {
		result.write(encData);
	    }

	    if (debug.on(6)) {
	        debug.out(6, strings[10]);
	        debug.out(6, header1);
	        debug.out(6, strings[17]);
	        debug.out(6, checksum);
	        debug.out(6, strings[13]);
	        if (encData == null)
		    debug.out(6, data);
		else debug.out(6, encData);
	        debug.out(6, strings[8] + keyUsage);
	    }
	    return result.toByteArray();

	} catch (GSSException e) {
	    // GSSExceptions pass through unchanged. KrbExceptions keep their return code as the minor
	    // status, and all other failures use minor status 0.
	    throw e;
  	} catch (KrbException e) {
	    I18NException.throwGSSException(GSSException.FAILURE, e.returnCode(), strings[11], new String[] { e.toString() });
	} catch (Exception e) {
	    I18NException.throwGSSException(GSSException.FAILURE, 0, strings[14], new String[] { e.toString() });
	}
	return null;
    }

    @Override
    BaseToken unwrap() throws GSSException {
	if (tokenId != 2) {
	   I18NException.throwGSSException(GSSException.FAILURE, 0, strings[0], new Integer[] { new Integer(tokenId) });
	}

	if (debug.on(10)) {
	    debug.out(10, strings[1]);
	    debug.out(10, data);
	}

	// unwrapData is protected and takes a byte array, so it can be called with bytes other than
	// this token's own data.
	BaseToken token = unwrapData(data);
	return token;
    }

    protected BaseToken unwrapData(byte[] data) throws GSSException {
	try {
	    ParsedToken2 parsedToken = parse(data);
	    byte[] dataBytes = null;
	    byte[] header =  null;
	    debug.out(10, strings[24]);

	    header = parsedToken.getHeader();
	    byte[] encrData = parsedToken.getData();
	    // The key usage is the sender's, so a receiver that is the initiator checks with 22, the
	    // acceptor's wrap usage.
	    int keyUsage = (initiator ? 22 : 24);

	    privacy = parsedToken.isConfidential();
	    if (!privacy) {
	        if (debug.on(10)) {
		    debug.out(10, strings[20]);
                }
		// the last 12 bytes hold the received checksum
		int dataLen = encrData.length - 12;
		// For a 40-byte body, the first 28 bytes are data and the last 12 are the received
		// checksum.
		dataBytes = new byte[dataLen];
		System.arraycopy(encrData, 0, dataBytes, 0, dataBytes.length);

		byte[] checksum = new byte[12];
		System.arraycopy(encrData, dataLen, checksum, 0, checksum.length);

		// The checksum is recomputed over the header with its length bytes zeroed, which matches
		// wrap(), where the checksum was taken before those bytes were filled.
		byte[] check = checksum(parsedToken.getZeroedHeader(), dataBytes, 0, dataBytes.length, keyUsage, key);
		if (debug.on(10)) {
		    debug.out(10, strings[31] + Thread.currentThread().getName() + strings[28]);
		    debug.out(10, strings[32]);
		    debug.out(10, parsedToken.getZeroedHeader());
		    debug.out(10, strings[22]);
		    debug.out(10, dataBytes);
		    debug.out(10, strings[33]);
		    debug.out(10, check);
		    debug.out(10, strings[23] + offset + strings[19] + length);
		    debug.out(10, strings[27] + keyUsage);
		}

		// The length stored in the header must equal the recomputed checksum length before the
		// bytes are compared.
		if (parsedToken.getLength() != check.length) {
		    I18NException.throwGSSException(GSSException.BAD_MIC, 0, strings[30]);
                }
		
		if (!Arrays.equals(check, checksum)) {
                    if (debug.on(10)) {
	                debug.out(10, strings[25]);
                        debug.out(10, checksum);
	                debug.out(10, check);
                    }
		    I18NException.throwGSSException(GSSException.BAD_MIC, 0, strings[26]);
		}
	    } else {
	        CryptoEngine crypto = new CryptoEngine();
		crypto.decrypt(encrData, key.getBytes(), null, keyUsage);
		byte[] decrData = crypto.decryptedData(null);

		// Dropping the last 16 decrypted bytes removes the header copy that wrap() appended before
		// encrypting.
		dataBytes = new byte[decrData.length - SEALED_HEADER_LENGTH];
		System.arraycopy(decrData, 0, dataBytes, 0, dataBytes.length);
	    }
	    if (debug.on()) {
	        debug.out(10, strings[21]);
	    }

	    // The sequence number is decoded from the token's sequence bytes, and the plaintext,
	    // privacy flag and original header are passed into a new id-3 token.
	    int seqNumber = (new ChecksumHelper()).decodeSeqNoCipher(parsedToken.getSequenceBytes(), initiator, key);
	    MessageProp p = new MessageProp(privacy);
	    return new WrapToken(3, dataBytes, 0, dataBytes.length,
		p, seqNumber, initiator, key, header);
	} catch (GSSException e) {
	    throw e;
	} catch (Exception e) {
	    I18NException.throwGSSException(GSSException.FAILURE, 0, strings[29], new String[] { e.toString() });
	}
	return null;
    }

    // Strings are stored scrambled with a five-value rolling XOR mask.
    private static String decode(String encoded) {
        // Each character is XORed with one of five masks chosen by its index mod 5; for example,
        // index 7 gives 7 % 5 = 2 and so mask 104. The result is interned.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 23;
                    break;
                case 1:
                    mask = 46;
                    break;
                case 2:
                    mask = 104;
                    break;
                case 3:
                    mask = 17;
                    break;
                default:
                    mask = 48;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Entries are used by position as message and debug text throughout the class, so their order
     * must stay fixed.
     */
    private static final String strings[] = {
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode("") };

}
