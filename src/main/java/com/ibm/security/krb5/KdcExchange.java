/*
 * Sends one request to a single KDC host and port as a privileged action and returns the raw reply
 * bytes. run tries a first protocol unless useTcp is set, then falls back to a second; sendTo
 * makes each attempt with a fresh NetClient and logs through KdcComm's logger.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.NetClient;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;

class KdcExchange implements PrivilegedExceptionAction<byte[]> {
	private String host;
	private int port;
	private boolean useTcp;
	private int timeout;
	private int retries;
	private byte[] request;
	private static final String strings[];

	public KdcExchange(String host, int port, boolean useTcp, int timeout, int retries,
			byte[] request) {
		this.host = host;
		this.port = port;
		this.useTcp = useTcp;
		this.timeout = timeout;
		this.retries = retries;
		this.request = request;
	}

	@Override
	public byte[] run() throws IOException, KrbException {
		byte[] result = null;

		// Any failure on the first protocol is swallowed so that the second protocol can still be
		// tried.
		if (!useTcp)
			try {
				result = sendTo(strings[5]);
			} catch (Exception ignore) {
			}

		// Returns early only when useTcp is false and the first protocol produced a reply; a null
		// reply or useTcp both lead on to the second protocol.
		if ((result == null || useTcp) == false)
			return result;

		return sendTo(strings[6]);
	}

	private byte[] sendTo(String protocol) throws IOException, KrbException {
		// Runs at most retries attempts. With retries of 0 or less, no attempt is made and null is
		// returned.
		for (int i = 1; i <= retries; i++) {
			NetClient kdc = NetClient.getInstance(protocol, host, port, timeout);
			KdcComm.logger().out(Krb5Debug.KDC, strings[3] + host + " " + protocol + ""
					+ port + strings[0] + timeout + strings[2] + i + strings[1]
					+ request.length);
			try {
				kdc.send(request);
				return kdc.receive();
			} catch (IOException e) {
				KdcComm.logger().out(Krb5Debug.KDC, strings[4] + i);
				// Only the last attempt's IOException escapes. With retries 3, failures on
				// attempts 1 and 2 are logged and retried, and a failure on attempt 3 is thrown.
				if (i == retries)
					throw e;
			} finally {
				if (kdc != null)
					kdc.close();
			}
		}
		return null;
	}

	static {
		// Strings are stored masked with a repeating five-value XOR key.
		final int[] mask = { 123, 83, 94, 62, 42 };
		String args[] = { "", "", "", "", "", "", "" };
		for (int n = 0; n < args.length; n++) {
			char[] chars = args[n].toCharArray();
			for (int i = 0; i < chars.length; i++)
				chars[i] = (char) (chars[i] ^ mask[i % mask.length]);
			args[n] = new String(chars).intern();
		}
		strings = args;
	}
}
