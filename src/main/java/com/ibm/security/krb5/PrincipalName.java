package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A principal's name, its components and its realm:
 *
 * <pre>
 * PrincipalName ::= SEQUENCE {
 *     name-type    [0] Int32,
 *     name-string  [1] SEQUENCE OF KerberosString
 * }
 * </pre>
 */
public class PrincipalName {

    public static final int KRB_NT_PRINCIPAL = 1;
    public static final int KRB_NT_SRV_INST = 2;

    private int nameType;
    private String[] nameStrings;
    private Realm realm;

    /** A name of the form component[/component...][@REALM]. */
    public PrincipalName(String name, int nameType) throws RealmException {
        if (name == null) {
            throw new RealmException(60, "No principal name");
        }
        // The last @ splits off the realm, so any earlier @ stays in the name: a@b@R gives realm R
        // and name a@b. A trailing @ leaves an empty realm, which Realm rejects.
        int at = name.lastIndexOf('@');
        if (at >= 0) {
            setRealm(name.substring(at + 1));
            name = name.substring(0, at);
        }
        // A limit of -1 keeps trailing empty strings, so names such as user/ or a//b reach init
        // and fail there instead of being shortened.
        init(name.split("/", -1), nameType);
    }

    public PrincipalName(String name) throws RealmException {
        this(name, KRB_NT_PRINCIPAL);
    }

    public PrincipalName(String[] components, int nameType) throws RealmException {
        // The array is cloned so later changes to the caller's array don't reach this name; no
        // realm is set.
        init(components.clone(), nameType);
    }

    /** Decodes a PrincipalName, which carries no realm: the realm given is its realm. */
    public PrincipalName(DerInputStream in, Realm realm) throws IOException {
        List<String> names = new ArrayList<>();
        // nameType stays 0 if field 0 is absent; only the name strings are required.
        for (DerValue field : in.getSequence(2)) {
            switch (field.getTag() & 0x1f) {
            case 0:
                nameType = field.getData().getInteger();
                break;
            case 1:
                DerInputStream strings = field.getData().getDerValue(DerValue.tag_Sequence).getData();
                while (strings.available() > 0) {
                    names.add(strings.getGeneralString());
                }
                break;
            default:
                throw new IOException("PrincipalName: unknown field " + (field.getTag() & 0x1f));
            }
        }
        if (names.isEmpty()) {
            throw new IOException("PrincipalName: no name");
        }
        nameStrings = names.toArray(new String[0]);
        this.realm = realm;
    }

    private void init(String[] components, int nameType) throws RealmException {
        // An empty name splits to a single empty component, so it fails here too.
        if (components.length == 0 || Arrays.asList(components).contains("")) {
            throw new RealmException(60, "Empty component in a principal name");
        }
        this.nameStrings = components;
        this.nameType = nameType;
    }

    public Realm getRealm() {
        return realm;
    }

    public void setRealm(String realmName) throws RealmException {
        realm = realmName == null ? null : new Realm(realmName);
    }

    public String getRealmString() {
        return realm == null ? null : realm.toString();
    }

    public String[] getNameStrings() {
        return nameStrings.clone();
    }

    public int getNameType() {
        return nameType;
    }

    /** The default salt of RFC 4120: the realm, then each component. */
    public String getSalt() {
        StringBuilder salt = new StringBuilder(realm == null ? "" : realm.toString());
        for (String name : nameStrings) {
            salt.append(name);
        }
        return salt.toString();
    }

    /** Same components, and the same realm where both have one. */
    public boolean match(PrincipalName other) {
        return Arrays.equals(nameStrings, other.nameStrings)
                && (realm == null || other.realm == null || realm.equals(other.realm));
    }

    public byte[] asn1Encode() throws IOException {
        DerOutputStream names = new DerOutputStream();
        for (String name : nameStrings) {
            names.putGeneralString(name);
        }
        DerOutputStream fields = new DerOutputStream();
        // The encoding puts the name type under tag 0 and the string sequence under tag 1, inside
        // the outer SEQUENCE; the realm is not part of it.
        fields.putTagged(0, new DerOutputStream().putInteger(nameType));
        fields.putTagged(1, names.toSequence());
        return fields.toSequence();
    }

    @Override
    public String toString() {
        // Components are joined by / and @realm is added only when a realm is set, the reverse of
        // the string constructor.
        return String.join("/", nameStrings) + (realm == null ? "" : "@" + realm);
    }
}
