/*
 * Builds and reads Kerberos GSS wrap tokens, either as checksum-only integrity or with the payload
 * encrypted. A token made with id 1 holds outgoing plaintext, and wrap() emits a 16-byte header
 * block followed by either the plaintext and a checksum or the ciphertext. A token made with id 2
 * holds received bytes, and unwrap() verifies or decrypts them. It then returns a new id-3 token
 * whose plaintext is read through getPayload(). Privacy comes from the MessageProp unless a
 * received header is passed, in which case a flag bit in header byte 2 decides it and is written
 * back into the MessageProp.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class WrapToken2 extends BaseToken2 {

    private Debug debug = new Debug();

    /**
     * After construction this array starts at offset 0 and is exactly tokenLength bytes long, so
     * wrap() can write the whole array as the payload.
     */
    private byte[] token;
    private int tokenOffset;
    private int tokenLength;
    /**
     * Filled only for id-3 tokens; for every other id, getPayload() fails instead of returning it.
     */
    private byte[] payloadCopy;

    private boolean confidential = false;
    /**
     * Looked up by fixed index for every error and debug text in this class, so the order of
     * entries must not change.
     */
    private static final String[] messages;

    static {
	// Message strings are stored XOR-encoded and decoded once at class load
	String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
	messages = new String[encoded.length];
	for (int n = 0; n < encoded.length; n++) {
	    char[] chars = encoded[n].toCharArray();
	    for (int j = 0; j < chars.length; j++) {
		int mask;
		switch (j % 5) {
		    case 0:
			mask = 1;
			break;
		    case 1:
			mask = 43;
			break;
		    case 2:
			mask = 18;
			break;
		    case 3:
			mask = 54;
			break;
		    default:
			mask = 103;
			break;
		}
		chars[j] = (char) (chars[j] ^ mask);
	    }
	    messages[n] = new String(chars).intern();
	}
    }

    WrapToken2(int tokenId, byte[] data, int offset, int len, MessageProp msgProp, int seqNumber, boolean initiator, EncryptionKey key, byte[] receivedHeader) throws GSSException {

	super(tokenId, receivedHeader, msgProp, seqNumber, initiator, key);

	if (data == null)
	    I18NException.throwGSSException(GSSException.FAILURE, 0, messages[34]);

	token = data;
	tokenOffset = offset;
	tokenLength = len;

	//
	// If the array can be used as is
	//
	if (offset == 0 && token.length-offset == len);
	else {

		if (token.length-offset < len)
	        I18NException.throwGSSException(GSSException.FAILURE, 0, messages[35], new Integer[] { new Integer(token.length), new Integer(offset), new Integer(len) });

	    	byte[] temp = new byte[len];
		System.arraycopy(token, offset, temp, 0, len);
		token = temp;
		tokenOffset = 0;

	}

    // An id-3 token is the result of unwrapToken(), and its plaintext is copied again so
    // getPayload() returns an array separate from token.
    if(tokenId == 3) {
        payloadCopy = new byte[tokenLength];
        System.arraycopy(token, tokenOffset, payloadCopy, 0, tokenLength);
    }

	if(receivedHeader != null) {
		this.receivedHeader = receivedHeader;
		// The received header overrides whatever privacy the caller's MessageProp carried, so the
		// reported privacy matches what the sender actually did.
		if ((this.receivedHeader[2] & privacyMask[0]) == privacyMask[0])
			msgProp.setPrivacy(true);
		else
			msgProp.setPrivacy(false);
	}
	confidential = msgProp.getPrivacy();
    }

    protected WrapToken2(int tokenId, byte[] receivedHeader, MessageProp msgProp, int seqNumber, boolean initiator, EncryptionKey key) throws GSSException	{

	super(tokenId, receivedHeader, msgProp, seqNumber, initiator, key);

	if (receivedHeader != null) {
	    this.receivedHeader = receivedHeader;
	    if ((this.receivedHeader[2] & privacyMask[0]) == privacyMask[0])
		msgProp.setPrivacy(true);
	    else
		msgProp.setPrivacy(false);
	}
	confidential = msgProp.getPrivacy();
    }

    @Override
    byte[] getPayload() throws GSSException {

	if (tokenId == 3){
		return payloadCopy;
	}

	I18NException.throwGSSException(GSSException.FAILURE, 0, messages[33], new Integer[] { new Integer(tokenId) });
	return null;
    }

    @Override
    byte[] wrap() throws GSSException	{

	// Only an outgoing id-1 token may be wrapped.
	if (tokenId != 1)
	    I18NException.throwGSSException(GSSException.FAILURE, 0, messages[8], new Integer[] { new Integer(tokenId) });

	try	{

		if (debug.on(6)) {
		    debug.out(6, messages[6] + tokenLength + messages[13] + tokenOffset + messages[9]);
		    debug.out(6, token);
		}

	    ByteArrayOutputStream bos = new ByteArrayOutputStream();

	    byte[] header = assembleHeader();

	    ChecksumHelper checksumHelper = new ChecksumHelper();
	    byte[] seqNum = checksumHelper.plainSeqBytes(seqNumber, initiator, key);
	    debug.out(10, messages[7]);
	    debug.out(10, seqNum);

	    // Holds the header followed by the plain sequence bytes, which together must fit in 16
	    // bytes. This block is both the output prefix and the checksum or encryption input.
	    byte[] temp = new byte[16];

	    System.arraycopy(header, 0, temp, 0, header.length);
	    System.arraycopy(seqNum, 0, temp, header.length, seqNum.length);

	      int keyUsage = 0;
	      byte[] encrData = null;
	      byte[] checksum = null;

	      // The initiator seals with usage 24 and the acceptor with 22, and unwrapToken() uses the
	      // reverse, so each side checks with its peer's usage.
	      if (initiator)
			keyUsage = 24;
	      else
			keyUsage = 22;

	      if (!confidential) {
	     		if (debug.on(6))
					debug.out(6, messages[1]);
				checksum = checksum(temp, token, tokenOffset, tokenLength, keyUsage, key);
				// Bytes 4 and 5 carry the checksum length big-endian, written after the checksum
				// is computed. A 12-byte checksum gives temp[4] = 0 and temp[5] = 12.
				temp[4] = (byte)(checksum.length >>> 8);
				temp[5] = (byte)checksum.length;
	      } else {
	   		   	if (debug.on(6))
				    debug.out(6, messages[2]);

				// The plaintext is followed by a copy of the 16-byte block before encryption.
				// unwrapToken() strips that trailing copy after decrypting.
				byte[] sealme = new byte[tokenLength + temp.length];
				System.arraycopy(token, tokenOffset, sealme, 0, tokenLength);
				System.arraycopy(temp, 0, sealme, tokenLength,temp.length);

		     	EncryptedData encryptedData = new EncryptedData(key, sealme, null, keyUsage);

		     	encrData = encryptedData.getBytes();
	      }

	    //Assemble output packet
	    bos.write(temp);
	    // The integrity form is block, plaintext, then checksum; the confidential form is block,
	    // then ciphertext.
	    if (encrData == null) {
	    	bos.write(token);
	    	bos.write(checksum);
	    } else
	  	  	bos.write(encrData);

	    if (debug.on(6)) {
	    	debug.out(6, messages[5]);
	    	debug.out(6, temp);
	    	debug.out(6, messages[0]);
	    	debug.out(6, checksum);
	    	debug.out(6, messages[11]);
	    	debug.out(6, (encrData != null)? encrData:token);
	    	debug.out(6, messages[4]);
	        debug.out(6, messages[12] + keyUsage);
	    }

	    return bos.toByteArray();


	} catch (GSSException e) {
	    throw e;
	} catch (KrbException e)	{
	    // Kerberos errors keep their return code as the GSS minor status; GSSExceptions above pass
	    // through unchanged.
	    I18NException.throwGSSException(GSSException.FAILURE, e.returnCode(), messages[10], new String[] { e.toString() });
	} catch (Exception e) {
	    I18NException.throwGSSException(GSSException.FAILURE, 0,messages[3], new String[] { e.toString() });
	}

	return null;

    }  // wrap

    @Override
    BaseToken unwrap()  throws GSSException	{

	// Only a received id-2 token may be unwrapped.
	if (tokenId != 2)
	    I18NException.throwGSSException(GSSException.FAILURE, 0, messages[15], new Integer[] { new Integer(tokenId) });

	if (debug.on(10))	{
		debug.out(10, messages[14]);
		debug.out(10, token);
	}

	return unwrapToken(token);

    }  // unwrap


    protected BaseToken unwrapToken(byte[] inToken) throws GSSException	{

	try {
	    ParsedToken2 parsedToken = parse(inToken);

		if (debug.on(10))
			debug.out(10, messages[19]);

	      byte[] check = null;
	      byte[] checksum = null;

	      byte[] header = parsedToken.getHeader();
	      byte[] encrData = parsedToken.getData();

	      //Determine key usage
	      int keyUsage = 0;

	      // Usages are the reverse of wrap(), because the data was sealed by the peer.
	      if (initiator)
		  	keyUsage = 22;
	      else
			keyUsage = 24;

	      confidential = parsedToken.isConfidential();

	      byte[] decrData = null;

	      if (!confidential) {
				if (debug.on(10))
					debug.out(10, messages[20]);

				// The last 12 bytes are taken as the checksum. For example, 40 data bytes give a
				// 28-byte payload, while fewer than 12 give a negative size that ends up as a
				// FAILURE below.
				decrData = new byte[encrData.length - 12];
				System.arraycopy(encrData, 0, decrData, 0, decrData.length);
				checksum = new byte[12];
				System.arraycopy(encrData, decrData.length, checksum, 0, 12);

				// Compute Checksum
				check = checksum(parsedToken.getZeroedHeader(), decrData, 0, decrData.length, keyUsage, key);

				if (debug.on(10))	{
					debug.out(10, messages[21] + Thread.currentThread().getName() + messages[27]);
					debug.out(10, messages[30]);
					debug.out(10, parsedToken.getZeroedHeader());
					debug.out(10, messages[16]);
					debug.out(10, decrData);
					debug.out(10, messages[17]);
					debug.out(10, check);
					debug.out(10, messages[25] + tokenOffset + messages[24] + tokenLength );
					debug.out(10, messages[31]);
					debug.out(10, messages[22] + keyUsage);
				}

				// The checksum length declared in the header must match the computed checksum
				// before the bytes are compared.
				if (parsedToken.getLength() != check.length)
				    I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[29]);

				if (!Arrays.equals(check, checksum)) {
					if (debug.on(10))	{
						debug.out(10, messages[18]);
						debug.out(10, checksum);
						debug.out(10, check);
					}
					I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[28]);
				}

		} else {

				if (debug.on(10))
					debug.out(10, messages[32]);
				com.ibm.security.krb5.internal.crypto.CryptoEngine cipher = new com.ibm.security.krb5.internal.crypto.CryptoEngine();
				// Decryption uses the raw key bytes with the peer's usage.
				cipher.decrypt(encrData, key.getBytes(), null, keyUsage);
				decrData = cipher.decryptedData(null);

				// Strip the 16-byte header that was appended before encryption
				byte[] payload = new byte[decrData.length - 16];
				System.arraycopy(decrData, 0, payload, 0, payload.length);

				decrData = payload;
		}

		if (debug.on())
			debug.out(10, messages[23]);

		ChecksumHelper checksumHelper = new ChecksumHelper();

		// The sequence number is recovered from the token's sequence bytes with the same key and
		// role.
		int seqNumber = checksumHelper.decodeSeqNoCipher(parsedToken.getSequenceBytes(), initiator, key);

		MessageProp msgProp = new MessageProp(confidential);

		// The received header is passed on so the new token's privacy flag is taken from it, not
		// from the MessageProp built here.
		return new WrapToken2(3, decrData, 0, decrData.length, msgProp, seqNumber, initiator, key, header);



	} catch (GSSException e) {
	    throw e;

	} catch (Exception e) {

	    // Any other error, such as an undersized token causing a negative array size, is reported
	    // as FAILURE, while BAD_MIC failures above pass through unchanged.
	    I18NException.throwGSSException(GSSException.FAILURE,0,messages[26], new String[] { e.toString() });
	}

	return null;
    }

}
