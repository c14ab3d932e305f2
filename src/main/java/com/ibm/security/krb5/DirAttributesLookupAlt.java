/*
 * Privileged action that fetches directory attributes for one name: run casts the stored context
 * to DirContext and requests only the IDs from KrbServiceLocator.altAttributeIds().
 */
package com.ibm.security.krb5;

import java.security.PrivilegedExceptionAction;

import javax.naming.Context;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

final class DirAttributesLookupAlt implements PrivilegedExceptionAction<Attributes>
{
	final Context context;
	final String name;

	DirAttributesLookupAlt(final Context context, final String name)
	{
		this.context = context;
		this.name = name;
	}

	@Override
	public Attributes run() throws Exception {
		// A context that is not a DirContext fails here with ClassCastException.
		return ((DirContext)context).getAttributes(name, KrbServiceLocator.altAttributeIds());

	}
	
}
