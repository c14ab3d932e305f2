package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Pre-authentication data:
 *
 * <pre>
 * PA-DATA ::= SEQUENCE {
 *     padata-type   [1] Int32,
 *     padata-value  [2] OCTET STRING
 * }
 * </pre>
 */
public class PAData {

    private static final int PA_PW_SALT = 3;
    private static final int PA_ETYPE_INFO = 11;
    private static final int PA_ETYPE_INFO2 = 19;

    private int type;
    private byte[] value;

    public PAData(int type, byte[] value) {
        this.type = type;
        // Cloned, so later changes to the caller's array don't reach the encoding.
        this.value = value.clone();
    }

    public PAData(DerInputStream in) throws IOException {
        for (DerValue field : in.getSequence(2)) {
            // Context tags are matched on their low five bits, the tag number.
            switch (field.getTag() & 0x1f) {
            case 1:
                type = field.getData().getInteger();
                break;
            case 2:
                value = field.getData().getOctetString();
                break;
            default:
                throw new IOException("PA-DATA: unknown field " + (field.getTag() & 0x1f));
            }
        }
        // Only the value is required; a missing type stays 0.
        if (value == null) {
            throw new IOException("PA-DATA: no value");
        }
    }

    /** A SEQUENCE OF PA-DATA, such as a KDC's METHOD-DATA. */
    static PAData[] decodeSequence(DerInputStream in) throws IOException {
        DerValue[] items = in.getSequence(2);
        PAData[] pas = new PAData[items.length];
        for (int i = 0; i < items.length; i++) {
            // Each item is read again from its own encoding, so the constructor sees a whole
            // SEQUENCE.
            pas[i] = new PAData(new DerInputStream(items[i].toByteArray()));
        }
        return pas;
    }

    public byte[] asn1Encode() throws IOException {
        DerOutputStream fields = new DerOutputStream();
        fields.putTagged(1, new DerOutputStream().putInteger(type));
        fields.putTagged(2, new DerOutputStream().putOctetString(value));
        return fields.toSequence();
    }

    /** The salt and string-to-key parameters a KDC offers for an encryption type. */
    public static class SaltAndParams {
        public String salt;
        public byte[] params;
        int etype;
    }

    /**
     * The salt and parameters for the encryption type, from the ETYPE-INFO2,
     * ETYPE-INFO or PW-SALT entries in that order of preference; empty where
     * none is offered.
     */
    public static SaltAndParams getSaltAndParams(int etype, PAData[] pas) {
        // ETYPE-INFO2 is searched before ETYPE-INFO, and the first entry for the etype wins.
        for (int type : new int[] {PA_ETYPE_INFO2, PA_ETYPE_INFO}) {
            for (SaltAndParams entry : etypeInfo(pas, type)) {
                if (entry.etype == etype) {
                    return entry;
                }
            }
        }
        // Fallback when no etype info matches: params stay null, and salt stays null when no
        // PW-SALT is present.
        SaltAndParams sap = new SaltAndParams();
        for (int i = 0; pas != null && i < pas.length; i++) {
            // With several PW-SALT entries, the last one wins.
            if (pas[i].type == PA_PW_SALT) {
                sap.salt = new String(pas[i].value, StandardCharsets.UTF_8);
            }
        }
        return sap;
    }

    /** The first encryption type a KDC offers in its ETYPE-INFO2 or ETYPE-INFO, else 0. */
    static int preferredEType(PAData[] pas) {
        for (int type : new int[] {PA_ETYPE_INFO2, PA_ETYPE_INFO}) {
            SaltAndParams[] entries = etypeInfo(pas, type);
            // An empty ETYPE-INFO2 falls through to ETYPE-INFO.
            if (entries.length > 0) {
                return entries[0].etype;
            }
        }
        // 0 means the KDC offered no etype info.
        return 0;
    }

    /**
     * The entries of the ETYPE-INFO2 or ETYPE-INFO among the PA-DATA:
     * SEQUENCE { etype [0] Int32, salt [1] (KerberosString or OCTET STRING) OPTIONAL,
     * s2kparams [2] OCTET STRING OPTIONAL }.
     */
    private static SaltAndParams[] etypeInfo(PAData[] pas, int type) {
        // Only the first entry of the type that parses is used; one that fails to parse lets a
        // later entry of the same type be tried.
        for (int i = 0; pas != null && i < pas.length; i++) {
            if (pas[i].type != type) {
                continue;
            }
            try {
                DerValue[] items = new DerInputStream(pas[i].value).getSequence(2);
                SaltAndParams[] entries = new SaltAndParams[items.length];
                for (int j = 0; j < items.length; j++) {
                    entries[j] = new SaltAndParams();
                    for (DerValue field : new DerInputStream(items[j].toByteArray()).getSequence(3)) {
                        DerInputStream data = field.getData();
                        switch (field.getTag() & 0x1f) {
                        case 0:
                            // An entry without an etype keeps 0.
                            entries[j].etype = data.getInteger();
                            break;
                        case 1:
                            // ETYPE-INFO2 carries the salt as a KerberosString; ETYPE-INFO carries
                            // it as an OCTET STRING, read here as UTF-8.
                            entries[j].salt = type == PA_ETYPE_INFO2 ? data.getGeneralString()
                                    : new String(data.getOctetString(), StandardCharsets.UTF_8);
                            break;
                        case 2:
                            entries[j].params = data.getOctetString();
                            break;
                        default:
                            // Unknown fields are skipped here, whereas the PA-DATA constructor
                            // rejects them.
                            break;
                        }
                    }
                }
                return entries;
            } catch (IOException e) {
                // an entry that can't be read offers nothing
            }
        }
        return new SaltAndParams[0];
    }
}
