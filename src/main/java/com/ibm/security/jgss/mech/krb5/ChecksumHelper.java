/*
 * Builds and checks the 8-byte sequence-number field of a token: four bytes carry the number and
 * four filler bytes mark the sender's role, 0x00 for the initiator and 0xFF for the acceptor. The
 * encryption type of the key selects the cipher: type 16 goes through des3EncryptWithIv, types 17
 * and 18 keep the bytes unencrypted, and every other type uses a JCE Cipher with a DES key and an
 * 8-byte IV. encryptSeqNumber and decryptSeqNumber are the matching pair for the sending and
 * receiving sides. plainSeqBytes and decodeSeqNoCipher handle the same field without any cipher.
 * Debug text and error texts come from the shared messages table, each method using its own
 * indices.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Des3EType;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.ietf.jgss.GSSException;

class ChecksumHelper {
  private Debug debug = new Debug();
  
  private HexDumpEncoder hexEncoder = new HexDumpEncoder();
  
  /**
   * Read by fixed index only; the static block fills it once at class load, before any method can
   * run.
   */
  private static final String[] messages;

  static {
    // string table, XOR-decoded at class load
    String[] table = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
    for (int index = 0; index < table.length; index++) {
      char[] chars = table[index].toCharArray();
      for (int pos = 0; pos < chars.length; pos++) {
        int mask;
        // The mask is picked by character position modulo 5, so the five values repeat every five
        // characters and each string restarts at the first mask.
        switch (pos % 5) {
          case 0:
            mask = 39;
            break;
          case 1:
            mask = 105;
            break;
          case 2:
            mask = 71;
            break;
          case 3:
            mask = 90;
            break;
          default:
            mask = 87;
            break;
        }
        chars[pos] = (char) (chars[pos] ^ mask);
      }
      // Interning lets equal strings share one instance with any matching literal.
      table[index] = new String(chars).intern();
    }
    messages = table;
  }
  
  /**
   * Lays out the number and role filler, encrypts by key type, and insists the result is exactly 8
   * bytes; any failure leaves as a GSSException with major code FAILURE.
   */
  byte[] encryptSeqNumber(int seqNumber, boolean initiator, byte[] ivBytes, EncryptionKey key) throws GSSException {
    try {
      byte[] seqBytes = new byte[8];
      BaseToken.writeIntLE(seqNumber, seqBytes, 0);

      // Example: initiator true gives bytes 4 to 7 of 00 00 00 00, while the acceptor writes FF FF
      // FF FF, which is what the peer's decryptSeqNumber checks for.
      byte filler = (byte)(initiator ? 0 : -1);
      
      for (int index = 4; index < 8; index++)
        seqBytes[index] = filler; 
      this.debug.out(6, messages[4] + seqNumber);
      this.debug.out(6, seqBytes);

      if (key.getEType() == 16) {
        seqBytes = des3EncryptWithIv(seqBytes, key.getBytes(), ivBytes, 1);
      }
      else if (key.getEType() != 17 && key.getEType() != 18) {
        // etypes 17 and 18 keep the plain bytes
        Cipher cipher = Cipher.getInstance(messages[0]);
        // Only the first 8 bytes of ivBytes form the IV; a shorter array makes this constructor
        // throw, and the catch below turns that into FAILURE.
        IvParameterSpec ivParameterSpec = new IvParameterSpec(ivBytes, 0, 8);
        cipher.init(Cipher.ENCRYPT_MODE, 
            BaseToken.makeDesKey(key.getBytes()), ivParameterSpec, new SecureRandom());
        
        seqBytes = cipher.doFinal(seqBytes);
      } 
      // The check covers every branch, so a cipher that pads or extends the block is rejected
      // here.
      if (seqBytes.length != 8)
        I18NException.throwGSSException(GSSException.FAILURE, 0, messages[2], new Integer[] { new Integer(seqBytes.length), new Integer(8) }); 
      this.debug.out(6, messages[1] + this.hexEncoder.encode(seqBytes));
      return seqBytes;
    } catch (Exception exception) {
      // This catch also receives the GSSException thrown for a bad length above and rethrows it as
      // FAILURE with only its text.
      I18NException.throwGSSException(GSSException.FAILURE, 0, messages[3], new String[] { exception.toString() });
      
      return null;
    } 
  }
  
  /**
   * Builds the unencrypted field: bytes 4 to 7 stay zero because no filler is written, and the
   * debug line is only printed for types 17 and 18.
   */
  byte[] plainSeqBytes(int seqNumber, boolean initiator, EncryptionKey key) throws GSSException {
    byte[] seqBytes = new byte[8];
    BaseToken.writeIntLE(seqNumber, seqBytes, 0);
    if (key.getEType() == 17 || key
      .getEType() == 18) {
      this.debug.out(6, messages[11] + this.hexEncoder.encode(seqBytes));
    } 
    return seqBytes;
  }
  
  /**
   * Copies exactly 8 IV bytes so that a longer ivBytes array still works; encryptSeqNumber passes
   * mode 1 and decryptSeqNumber passes mode 2.
   */
  private byte[] des3EncryptWithIv(byte[] data, byte[] keyBytes, byte[] ivSource, int mode) throws Exception {
    if (ivSource.length < 8)
      I18NException.throwGSSException(GSSException.FAILURE, 0, messages[16], new Integer[] { new Integer(ivSource.length), new Integer(8) }); 
    byte[] iv = new byte[8];
    System.arraycopy(ivSource, 0, iv, 0, 8);
    
    return Des3EType.des3encrypt(data, iv, keyBytes, mode);
  }
  
  /**
   * Reverses encryptSeqNumber: it decrypts by key type, requires 8 bytes, checks the peer's role
   * filler, and raises BAD_MIC when the filler does not match.
   */
  int decryptSeqNumber(byte[] encrypted, boolean initiator, byte[] ivBytes, EncryptionKey key) throws GSSException {
    try {
      // Works on a copy, so the types 17 and 18 branch never hands the caller's own array onward.
      byte[] input = new byte[encrypted.length];
      System.arraycopy(encrypted, 0, input, 0, encrypted.length);
      byte[] seqBytes = null;
      if (key.getEType() == 16) {
        seqBytes = des3EncryptWithIv(input, key.getBytes(), ivBytes, 2);
      }
      else if (key.getEType() == 17 || key
        .getEType() == 18) {
        seqBytes = input;
      } else {
        Cipher cipher = Cipher.getInstance(messages[6]);
        IvParameterSpec ivParameterSpec = new IvParameterSpec(ivBytes, 0, 8);
        cipher.init(Cipher.DECRYPT_MODE, 
            BaseToken.makeDesKey(key.getBytes()), ivParameterSpec, new SecureRandom());
        
        seqBytes = cipher.doFinal(input);
      } 
      if (seqBytes.length != 8) {
        I18NException.throwGSSException(GSSException.FAILURE, 0, messages[9], new Integer[] { new Integer(seqBytes.length), new Integer(8) });
      }
      this.debug.out(10, messages[5] + this.hexEncoder.encode(seqBytes));
      // The expected filler is the opposite of our own role: an initiator receives the acceptor's
      // FF bytes, and an acceptor receives the initiator's 00 bytes.
      byte expected = (byte)(initiator ? -1 : 0);
      
      for (int index = 4; index < 8; index++) {
        if (seqBytes[index] != expected)
          I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[8]); 
      } 
      int seqNumber = BaseToken.readIntLE(seqBytes, 4);
      this.debug.out(10, messages[7] + seqNumber);
      return seqNumber;
    } catch (Exception exception) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, messages[10], new String[] { exception.toString() });
      
      return -1;
    } 
  }
  
  /**
   * Reads the field without any cipher and without the role-filler check that decryptSeqNumber
   * applies.
   */
  int decodeSeqNoCipher(byte[] encrypted, boolean initiator, EncryptionKey key) throws GSSException {
    try {
      byte[] input = new byte[encrypted.length];
      System.arraycopy(encrypted, 0, input, 0, encrypted.length);
      byte[] seqBytes = null;
      // Only types 17 and 18 assign seqBytes; for other types it stays null, the length test below
      // fails, and the catch reports that failure as FAILURE.
      if (key.getEType() == 17 || key
        .getEType() == 18)
        seqBytes = input; 
      if (seqBytes.length != 8)
        I18NException.throwGSSException(GSSException.FAILURE, 0, messages[13], new Integer[] { new Integer(seqBytes.length), new Integer(8) }); 
      this.debug.out(10, messages[14] + this.hexEncoder.encode(seqBytes));
      int seqNumber = BaseToken.readIntLE(seqBytes, 4);
      this.debug.out(10, messages[15] + seqNumber);
      return seqNumber;
    } catch (Exception exception) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, messages[12], new String[] { exception.toString() });
      
      return -1;
    } 
  }
}
