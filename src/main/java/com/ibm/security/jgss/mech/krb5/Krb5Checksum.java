/*
 * Encrypts and recovers the 8-byte sequence-number field with a cipher that Krb5Cipher derives
 * from the session key and the stored data bytes. The sender writes the number with
 * BaseToken.writeIntBE and fills bytes 4 onward with a role marker. The receiver decrypts, checks
 * for the opposite marker and reads the number back. Each call builds a fresh Krb5Cipher, so the
 * object keeps only the role, the data bytes and the key, which are fixed at construction.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.CryptoHelper;

import java.util.Arrays;

import org.ietf.jgss.GSSException;

class Krb5Checksum {
  /**
   * Chooses the filler written by encryptSeqNumber and the opposite filler that extractSeqNumber
   * expects.
   */
  private boolean initiator;
  
  /**
   * Passed to every Krb5Cipher together with the session key and 0, so both directions derive the
   * same cipher.
   */
  private byte[] dataBytes;
  
  private EncryptionKey sessionKey;
  
  private static final int DEFAULT_FLAG = 0;
  
  private Debug debug = new Debug();
  
  private static final String[] messages;

  static {
    // string table, XOR-decoded at class load
    String[] table = { "", "", "", "", "", "", "", "", "", "", "", "" };
    for (int index = 0; index < table.length; index++) {
      char[] chars = table[index].toCharArray();
      for (int pos = 0; pos < chars.length; pos++) {
        int mask;
        switch (pos % 5) {
          case 0:
            mask = 98;
            break;
          case 1:
            mask = 89;
            break;
          case 2:
            mask = 30;
            break;
          case 3:
            mask = 82;
            break;
          default:
            mask = 18;
            break;
        }
        chars[pos] = (char) (chars[pos] ^ mask);
      }
      table[index] = new String(chars).intern();
    }
    messages = table;
  }
  
  /**
   * A null key or null data is rejected at once; the array is stored as given and later read by
   * each Krb5Cipher.
   */
  Krb5Checksum(boolean initiator, byte[] dataBytes, EncryptionKey sessionKey) {
    if (sessionKey == null)
      I18NException.throwIllegalArgumentException(messages[5]); 
    if (dataBytes == null)
      I18NException.throwIllegalArgumentException(messages[6]); 
    this.initiator = initiator;
    this.dataBytes = dataBytes;
    this.sessionKey = sessionKey;
  }
  
  byte[] encryptSeqNumber(int seqNumber) throws GSSException {
    try {
      byte[] seqBytes = new byte[8]; BaseToken.writeIntBE(seqNumber, seqBytes);
      byte filler = (byte)(this.initiator ? 0 : -1);
      // Fills from index 4 to the end: 00 bytes for the initiator and FF bytes for the acceptor.
      Arrays.fill(seqBytes, 4, seqBytes.length, filler);
      this.debug.out(6, messages[7] + seqNumber + messages[10] + this.initiator);
      this.debug.out(6, seqBytes);
      Krb5Cipher krb5Cipher = new Krb5Cipher(this.sessionKey, this.dataBytes, 0);
      byte[] checksum = CryptoHelper.crypt(krb5Cipher.getCipher(), seqBytes, true);
      // The cipher output may be longer than one block; only its first 8 bytes become the field,
      // and shorter output is an error.
      if (checksum.length > 8) {
        byte[] truncated = new byte[8];
        System.arraycopy(checksum, 0, truncated, 0, 8);
        checksum = truncated;
      }
      else if (checksum.length < 8) {
        I18NException.throwGSSException(GSSException.FAILURE, 0, messages[9], new Integer[] { new Integer(checksum.length), new Integer(8) });
      } 
      this.debug.out(6, messages[8]);
      this.debug.out(6, checksum);
      return checksum;
    }
    catch (GSSException gssException) {
      throw gssException;
    }
    catch (Exception exception) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, messages[11], new String[] { exception.toString() });
      
      return null;
    } 
  }
  
  /**
   * Decrypts with the same derived cipher as encryptSeqNumber, trims the result to 8 bytes, and
   * checks the role filler before reading the number.
   */
  int extractSeqNumber(byte[] encryptedSeqNumber) throws GSSException {
    try {
      Krb5Cipher krb5Cipher = new Krb5Cipher(this.sessionKey, this.dataBytes, 0);
      byte[] seqBytes = CryptoHelper.crypt(krb5Cipher.getCipher(), encryptedSeqNumber, false);
      if (seqBytes.length > 8) {
        byte[] truncated = new byte[8];
        System.arraycopy(seqBytes, 0, truncated, 0, 8);
        seqBytes = truncated;
      }
      else if (seqBytes.length < 8) {
        I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1], new Integer[] { new Integer(seqBytes.length), new Integer(8) });
      } 
      this.debug.out(6, messages[3]);
      this.debug.out(6, seqBytes);
      // A token from the peer carries the peer's filler, so an initiator expects FF bytes and an
      // acceptor expects 00 bytes.
      byte expected = (byte)(this.initiator ? -1 : 0);
      
      for (int index = 4; index < 7; index++) {
        if (seqBytes[index] != expected)
          I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[2]); 
      } 
      int seqNumber = BaseToken.readIntBE(seqBytes);
      this.debug.out(10, messages[0] + seqNumber);
      return seqNumber;
    }
    catch (GSSException gssException) {
      // Lets the BAD_MIC raised by the filler check reach the caller with its major code intact.
      throw gssException;
    }
    catch (Exception exception) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, messages[4], new String[] { exception.toString() });
      
      return -1;
    } 
  }
}
