/*
 * Sends Kerberos messages to a KDC and reads the replies over TCP or UDP, as chosen by
 * getInstance; a caller sends a request, receives the reply and then closes. The TCP client puts a
 * four-byte big-endian length before each message and reads exactly that many bytes back. The UDP
 * client sends each message as one datagram and takes a single datagram as the reply. Both apply
 * the timeout, in milliseconds, to blocking reads, and TCP applies it to connecting as well.
 */
package com.ibm.security.krb5.internal;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * A connection to a KDC: over TCP, where each message goes with its four-byte
 * length (RFC 4120 section 7.2.2), or over UDP, a message a datagram.
 */
public abstract class NetClient implements AutoCloseable {

    /** A TCP client when the protocol names TCP, else a UDP client. */
    public static NetClient getInstance(String protocol, String host, int port, int timeout) throws IOException {
        // Any protocol string other than TCP, in any letter case, gives UDP; a null protocol gives
        // UDP too, since equalsIgnoreCase returns false for null.
        return "TCP".equalsIgnoreCase(protocol) ? new TcpClient(host, port, timeout)
                : new UdpClient(host, port, timeout);
    }

    public abstract void send(byte[] data) throws IOException;

    public abstract byte[] receive() throws IOException;

    @Override
    public abstract void close() throws IOException;

    private static final class TcpClient extends NetClient {

        private final Socket socket;

        TcpClient(String host, int port, int timeout) throws IOException {
            socket = new Socket();
            // A timeout of 0 waits without limit, both here and in setSoTimeout.
            socket.connect(new InetSocketAddress(host, port), timeout);
            socket.setSoTimeout(timeout);
        }

        @Override
        public void send(byte[] data) throws IOException {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // writeInt puts the length out in big-endian order, which is the framing the TCP
            // transport expects.
            out.writeInt(data.length);
            out.write(data);
            out.flush();
        }

        @Override
        public byte[] receive() throws IOException {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // readInt throws EOFException when the connection ends before four bytes arrive, and
            // readFully does the same if fewer than length bytes follow.
            int length = in.readInt();
            // A length with its top bit set reads as negative here and can't size an array, so it
            // is refused.
            if (length < 0) {
                throw new IOException("Bad length from the KDC: " + length);
            }
            byte[] data = new byte[length];
            in.readFully(data);
            return data;
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    private static final class UdpClient extends NetClient {

        private final DatagramSocket socket;
        private final InetAddress address;
        private final int port;

        UdpClient(String host, int port, int timeout) throws IOException {
            this.address = InetAddress.getByName(host);
            this.port = port;
            socket = new DatagramSocket();
            socket.setSoTimeout(timeout);
        }

        @Override
        public void send(byte[] data) throws IOException {
            socket.send(new DatagramPacket(data, data.length, address, port));
        }

        @Override
        public byte[] receive() throws IOException {
            // 65507 bytes is the largest payload an IPv4 UDP datagram can carry, so the buffer
            // never cuts a reply short.
            byte[] buffer = new byte[65507];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            // Trims the buffer to the number of bytes the datagram actually held.
            return Arrays.copyOf(buffer, packet.getLength());
        }

        @Override
        public void close() {
            socket.close();
        }
    }
}
