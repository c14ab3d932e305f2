package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KRBSafe;
import com.ibm.security.krb5.internal.KRBSafeBody;
import com.ibm.security.krb5.internal.KdcErrException;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.SeqNumber;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;

import java.io.IOException;

class KrbSafeMessage extends KrbMessage {

	private byte[] userData;

	private byte[] encodedMessage;

	/**
	 * Constructs a new <code>KrbSafeMessage</code> object and encodes the user
	 * data into a KRBSafeMessage.
	 * 
	 * @param userData
	 *            - raw user data to be included in the message
	 * @param pCred
	 *            Credential of peer
	 * @param key
	 *            the encryption key; if null, the session key of the
	 *            credentials is used
	 * @param timestamp
	 *            the timestamp
	 * @param seqNum
	 *            the sequence number
	 * @param lAddr
	 *            local address and port number
	 * @param rAddr
	 *            remote address and port number
	 */
	public KrbSafeMessage(byte[] userData, Credentials pCred,
			EncryptionKey key, KerberosTime timestamp, SeqNumber seqNum,
			HostAddress lAddr, HostAddress rAddr) throws KrbException,
			IOException {
		encodedMessage = encode(userData, key == null ? pCred.sessionKey : key,
				timestamp, seqNum, lAddr, rAddr);
	}

	/**
	 * Constructs a new <code>KrbSafeMessage</code> object and decodes the user
	 * data from a KRBSafeMessage.
	 * 
	 * @param encoding
	 *            the ASN.1 DER encoded KRBSafeMessage
	 * @param pCred
	 *            Credential of peer
	 * @param key
	 *            the encryption key; if null, the session key of the
	 *            credentials is used
	 * @param seqNum
	 *            the sequence number
	 * @param lAddr
	 *            local address and port number
	 * @param rAddr
	 *            remote address and port number
	 */
	public KrbSafeMessage(byte[] encoding, Credentials pCred, EncryptionKey key,
			SeqNumber seqNum, HostAddress lAddr, HostAddress rAddr,
			boolean clockSkewCheck, boolean replayCheck) throws KrbException,
			IOException {
		KRBSafe safeMessage = new KRBSafe(encoding);
		userData = decode(safeMessage, key == null ? pCred.sessionKey : key, seqNum,
				lAddr, rAddr, clockSkewCheck, replayCheck, pCred.principal,
				pCred.principal.getRealm());
	}

	/**
	 * Returns the encoded KRBSafeMessage representation of this.
	 * 
	 * @return encoding the ASN.1 DER encoded KRBSafeMessage
	 */
	public byte[] getEncodedMessage()

	{
		return encodedMessage;
	}

	/**
	 * Returns the raw userdata of the encoded KRBSafeMessage representation of
	 * this.
	 * 
	 * @return encoded raw user data
	 */
	public byte[] getUserData() {
		return userData;
	}

	private byte[] encode(byte[] userData, EncryptionKey key,
			KerberosTime timestamp, SeqNumber seqNum, HostAddress lAddr,
			HostAddress rAddr) throws Asn1Exception, IOException,
			KdcErrException, KrbApErrException, KrbCryptoException {
		Integer usec = null;
		Integer seqNumber = null;

		if (timestamp != null)
			usec = new Integer(timestamp.getMicroSeconds());
		if (seqNum != null) {
			seqNumber = new Integer(seqNum.current());
			seqNum.step();
		}

		KRBSafeBody body = new KRBSafeBody(userData, timestamp, usec,
				seqNumber, lAddr, rAddr);
		byte[] bytes = body.asn1Encode();
		Checksum checksum = new Checksum(
				Checksum.SAFECKSUMTYPE_DEFAULT, bytes, key);
		KRBSafe kSafe = new KRBSafe(body, checksum);
		kSafe.asn1Encode();
		return kSafe.asn1Encode();
	}

	private byte[] decode(KRBSafe message, EncryptionKey key,
			SeqNumber seqNum, HostAddress lAddr, HostAddress rAddr,
			boolean clockSkewCheck, boolean replayCheck,
			PrincipalName pName, Realm realm) throws Asn1Exception,
			KdcErrException, KrbApErrException, IOException,
			KrbCryptoException {

		byte[] bytes = message.safeBody.asn1Encode();
		// 41: message integrity check failed (KRB_AP_ERR_MODIFIED)
		if (!message.cksum.verifyKeyedChecksum(bytes, key))
			throw new KrbApErrException(41);

		check(message.safeBody.timestamp, message.safeBody.usec,
				message.safeBody.seqNumber, message.safeBody.sAddress,
				message.safeBody.rAddress, seqNum, lAddr, rAddr, clockSkewCheck,
				replayCheck, pName, realm);
		return message.safeBody.userData;
	}
}
