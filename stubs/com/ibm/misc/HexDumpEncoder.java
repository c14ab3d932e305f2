/*
 * Stand-in for the maker's com.ibm.misc.HexDumpEncoder, which belongs to another
 * of its products and can't be had here. A plain hex dump with only the members
 * this library calls.
 */
package com.ibm.misc;

public class HexDumpEncoder {

    /** The dump of the bytes, without a line break after the last line. */
    public String encode(byte[] data) {
        String dump = encodeBuffer(data);
        return dump.endsWith("\n") ? dump.substring(0, dump.length() - 1) : dump;
    }

    /** Sixteen bytes a line: offset, hex values, printable characters. */
    public String encodeBuffer(byte[] data) {
        StringBuilder out = new StringBuilder();
        for (int offset = 0; offset < data.length; offset += 16) {
            StringBuilder text = new StringBuilder();
            out.append(String.format("%04X: ", offset));
            for (int i = offset; i < offset + 16; i++) {
                if (i < data.length) {
                    int b = data[i] & 0xFF;
                    out.append(String.format("%02X ", b));
                    text.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
                } else {
                    out.append("   ");
                }
            }
            out.append(' ').append(text).append('\n');
        }
        return out.toString();
    }
}
