/*
 * Reads a big-endian binary layout from a buffered stream: fixed-width unsigned integers, 4-byte
 * length prefixes, and byte arrays and strings that follow such a prefix. readBytes reads the
 * length with readLength, checks it, then reads that many bytes, and readString decodes those
 * bytes with the charset picked once in the static initializer. The version field holds a default
 * until readShortAndStore replaces it. KerberosOutputStream writes the same layout, so strings
 * only round-trip when both classes settle on the same charset.
 */
package com.ibm.security.krb5.internal.util;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.krb5.Krb5Debug;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class KerberosInputStream extends BufferedInputStream
{
    /**
     * Starts at 1283 from the constructor and changes only when readShortAndStore stores the next
     * 16-bit value from the stream.
     */
    protected int version;
    /**
     * Set true in the constructor and never changed in this class, so readUnsignedInt always
     * decodes most-significant byte first.
     */
    private boolean bigEndian;
    private static Charset charset;
    private static final String[] strings;
    
    public KerberosInputStream(final InputStream in) {
        super(in);
        this.version = 1283;
        this.bigEndian = true;
    }
    
    /**
     * Reads exactly n bytes, or throws EOFException on a short read, and packs them into one int;
     * for example n=2 with bytes 0x01 0x02 gives 0x0102 = 258. With n=4 and the top bit set, the
     * result comes out negative.
     */
    public int readUnsignedInt(final int n) throws IOException {
        final byte[] array = new byte[n];
        if (this.readNBytes(array, 0, n) != n) {
            throw new EOFException();
        }
        int result = 0;
        for (int i = 0; i < n; ++i) {
            if (this.bigEndian) {
                result |= (array[i] & 0xFF) << (n - i - 1) * 8;
            }
            else {
                result |= (array[i] & 0xFF) << i * 8;
            }
        }
        return result;
    }
    
    /**
     * Unsigned despite the name: bytes 0xFF 0xFF give 65535, not -1.
     */
    public int readShort() throws IOException {
        return this.readUnsignedShort();
    }
    
    /**
     * The prefix is a signed 4-byte value, which is why readBytes must reject negative lengths.
     */
    public int readLength() throws IOException {
        return this.readInt();
    }
    
    public int readShortAndStore() throws IOException {
        this.version = this.readUnsignedShort();
        return this.version;
    }
    
    protected int readInt() throws IOException {
        final byte[] array = new byte[4];
        if (this.readNBytes(array, 0, 4) != 4) {
            throw new EOFException();
        }
        // Most significant byte first, so bytes 00 00 01 00 give 256.
        return (array[0] & 0xFF) << 24 | (array[1] & 0xFF) << 16 | (array[2] & 0xFF) << 8 | (array[3] & 0xFF);
    }
    
    protected int readUnsignedShort() throws IOException {
        final byte[] array = new byte[2];
        if (this.readNBytes(array, 0, 2) != 2) {
            throw new EOFException();
        }
        return (array[0] & 0xFF) << 8 | (array[1] & 0xFF);
    }
    
    protected String readString() throws IOException {
        final byte[] bytes = this.readBytes();
        if (bytes != null) {
            final String s = new String(bytes, KerberosInputStream.charset);
            if (Krb5Debug.on(Krb5Debug.KDC)) {
                new Krb5Debug(KerberosInputStream.strings[10] + Thread.currentThread().getName() + KerberosInputStream.strings[8]).out(Krb5Debug.KDC, KerberosInputStream.strings[9] + s);
            }
            return s;
        }
        return null;
    }
    
    protected byte[] readBytes() throws IOException {
        final int length = this.readLength();
        if (length < 0) {
            throw new IOException(KerberosInputStream.strings[0] + length);
        }
        // available() counts only the bytes readable without blocking, so a longer prefix is
        // rejected before any array is allocated.
        if (length > this.available()) {
            throw new IOException(KerberosInputStream.strings[4] + length);
        }
        // A zero length returns null rather than an empty array, so readString returns null as
        // well. writeString writes 0 for both null and empty strings, so both read back as null.
        if (length > 0) {
            final byte[] array = new byte[length];
            // A single read call is made, and a result shorter than length throws instead of
            // retrying.
            final int read = this.read(array, 0, length);
            if (read != length) {
                throw new IOException(KerberosInputStream.strings[7] + length + KerberosInputStream.strings[6] + read + KerberosInputStream.strings[5]);
            }
            if (Krb5Debug.on(Krb5Debug.KDC)) {
                new Krb5Debug(KerberosInputStream.strings[1] + Thread.currentThread().getName() + KerberosInputStream.strings[3]).out(Krb5Debug.KDC, KerberosInputStream.strings[2] + new HexDumpEncoder().encodeBuffer(array));
            }
            return array;
        }
        return null;
    }
    
    // Single-character strings get an extra XOR before the keyed decoding
    private static char[] toXorChars(final String s) {
        final char[] charArray = s.toCharArray();
        if (charArray.length < 2 && charArray.length != 0) {
            final char[] array = charArray;
            array[0] ^= '<';
        }
        return charArray;
    }
    
    private static String decryptString(final char[] p1) {
        // XORs each character in place with key character i mod 5, so a key position repeats every
        // five characters, then interns the result.
        for (int i = 0; i < p1.length; ++i) {
            p1[i] ^= ((i % 5 == 0) ? '7' : ((i % 5 == 1) ? '<' : ((i % 5 == 2) ? ',' : ((i % 5 == 3) ? 'S' : '<'))));
        }
        return new String(p1).intern();
    }
    
    static {
        // Message fragments for readBytes and readString error and debug text, used by index, so
        // their order must stay fixed.
        final String[] decoded = new String[11];
        decoded[0] = decryptString(toXorChars(""));
        decoded[1] = decryptString(toXorChars(""));
        decoded[2] = decryptString(toXorChars(""));
        decoded[3] = decryptString(toXorChars(""));
        decoded[4] = decryptString(toXorChars(""));
        decoded[5] = decryptString(toXorChars(""));
        decoded[6] = decryptString(toXorChars(""));
        decoded[7] = decryptString(toXorChars(""));
        decoded[8] = decryptString(toXorChars(""));
        decoded[9] = decryptString(toXorChars(""));
        decoded[10] = decryptString(toXorChars(""));
        strings = decoded;
        // Pick the string encoding from system properties and the platform
        try {
            // The charset depends on a property compared with a fixed value, then a second
            // property, then PlatformCheck.isActive(), and each branch passes a name to
            // Charset.forName.
            if (System.getProperty(decryptString(toXorChars(""))).equals(decryptString(toXorChars("")))) {
                final String property = System.getProperty(decryptString(toXorChars("")));
                if (property != null && property.equalsIgnoreCase("")) {
                    KerberosInputStream.charset = Charset.forName(decryptString(toXorChars("")));
                }
                else if (PlatformCheck.isActive()) {
                    KerberosInputStream.charset = Charset.forName(decryptString(toXorChars("")));
                }
                else {
                    KerberosInputStream.charset = Charset.forName(decryptString(toXorChars("")));
                }
            }
            else if (PlatformCheck.isActive()) {
                KerberosInputStream.charset = Charset.forName(decryptString(toXorChars("")));
            }
            else {
                KerberosInputStream.charset = Charset.forName(decryptString(toXorChars("")));
            }
        }
        catch (IllegalArgumentException ex) {
            // The choice is hidden and can't be made: the platform's default
            KerberosInputStream.charset = Charset.defaultCharset();
        }
    }
}
