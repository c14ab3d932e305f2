/*
 * Writes the big-endian layout that KerberosInputStream reads: 16-bit and 32-bit integers, single
 * bytes, and strings preceded by a 4-byte length. Output goes to the BufferedOutputStream buffer
 * first, so it reaches the wrapped stream only after a flush or close. The string charset is
 * picked once in the static initializer, with the same branches as the reader.
 */
package com.ibm.security.krb5.internal.util;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class KerberosOutputStream extends BufferedOutputStream
{
    protected int version;
    private static Charset charset;
    
    public KerberosOutputStream(final OutputStream out) {
        super(out);
        this.version = 1283;
    }
    
    public KerberosOutputStream(final OutputStream out, final int version) {
        super(out);
        this.version = version;
    }
    
    public void writeInt(final int n) throws IOException {
        this.writeIntBytes(n);
    }
    
    public void writeShort(final int n) throws IOException {
        this.writeShortBytes(n);
    }
    
    /**
     * Only the low 8 bits are written, so 0x1FF writes 0xFF.
     */
    public void writeByte(final int n) throws IOException {
        this.write(n & 0xFF);
    }
    
    protected void writeIntBytes(final int n) throws IOException {
        // Most significant byte first, matching readInt: 256 becomes 00 00 01 00.
        this.write(new byte[] { (byte)(n >>> 24 & 0xFF), (byte)(n >>> 16 & 0xFF), (byte)(n >>> 8 & 0xFF), (byte)(n & 0xFF) }, 0, 4);
    }
    
    protected void writeShortBytes(final int n) throws IOException {
        // Only the low 16 bits survive: 0x12345 writes 0x23 0x45.
        this.write(new byte[] { (byte)((n & 0xFF00) >>> 8 & 0xFF), (byte)(n & 0xFF) }, 0, 2);
    }
    
    protected void writeString(final String s) throws IOException {
        // Null is written as a zero length with no data, the same bytes as an empty string.
        if (s == null) {
            this.writeInt(0);
            return;
        }
        // The prefix counts encoded bytes, not characters, so with a multibyte charset it can be
        // larger than s.length().
        final byte[] bytes = s.getBytes(KerberosOutputStream.charset);
        this.writeInt(bytes.length);
        if (bytes.length > 0) {
            this.write(bytes);
        }
    }
    
    // Single-character strings get an extra XOR before the keyed decoding
    private static char[] toXorChars(final String s) {
        final char[] charArray = s.toCharArray();
        if (charArray.length < 2 && charArray.length != 0) {
            final char[] array = charArray;
            array[0] ^= 'l';
        }
        return charArray;
    }
    
    private static String decryptString(final char[] p1) {
        for (int i = 0; i < p1.length; ++i) {
            p1[i] ^= ((i % 5 == 0) ? 'F' : ((i % 5 == 1) ? 'c' : ((i % 5 == 2) ? 'D' : ((i % 5 == 3) ? '#' : 'l'))));
        }
        return new String(p1).intern();
    }
    
    static {
        // Pick the string encoding from system properties and the platform
        try {
            // Same branch order as in KerberosInputStream, so the two classes pick the same
            // charset under the same properties and platform.
            if (System.getProperty(decryptString(toXorChars(""))).equals(decryptString(toXorChars("")))) {
                final String property = System.getProperty(decryptString(toXorChars("")));
                if (property != null && property.equalsIgnoreCase("")) {
                    KerberosOutputStream.charset = Charset.forName(decryptString(toXorChars("")));
                }
                else if (PlatformCheck.isActive()) {
                    KerberosOutputStream.charset = Charset.forName(decryptString(toXorChars("")));
                }
                else {
                    KerberosOutputStream.charset = Charset.forName(decryptString(toXorChars("")));
                }
            }
            else if (PlatformCheck.isActive()) {
                KerberosOutputStream.charset = Charset.forName(decryptString(toXorChars("")));
            }
            else {
                KerberosOutputStream.charset = Charset.forName(decryptString(toXorChars("")));
            }
        }
        catch (IllegalArgumentException ex) {
            // The choice is hidden and can't be made: the platform's default
            KerberosOutputStream.charset = Charset.defaultCharset();
        }
    }
}
