/*
 * Parses a space-separated four-field SRV value into a host:port string plus a priority and
 * weight, and orders records by ascending priority.
 */
package com.ibm.security.krb5;

import java.util.StringTokenizer;

class SrvRecord implements Comparable
{
	String hostAndPort;
	int priority;
	int weight;
	int order;

	SrvRecord(final String value)
			throws Exception
			{
		final StringTokenizer st = new StringTokenizer(value, " ");
		// Field order is priority, weight, port, host; "0 5 88 host1" gives hostAndPort
		// "host1:88". A non-numeric priority or weight throws NumberFormatException.
		if(st.countTokens() == 4)	// four record fields
		{
			priority = Integer.parseInt(st.nextToken());
			weight = Integer.parseInt(st.nextToken());
			final String port = st.nextToken();
			hostAndPort = st.nextToken() + ":" + port;
		}
		else
			throw new IllegalArgumentException();
			}

	@Override
	public int compareTo(Object other) 
	{
		if(priority > ((SrvRecord)other).priority)
			return 1;
		if(priority < ((SrvRecord)other).priority)
			return -1;
		// At equal priority, a zero-weight record sorts before a non-zero one. Two zero weights,
		// or two non-zero weights, compare equal.
		if(weight == 0) {
			if(((SrvRecord)other).weight != 0)
				return -1;
			else
				return 0;
		}
		else {
			if(((SrvRecord)other).weight == 0)
				return 1;
			else
				return 0;
		}
	}
}
