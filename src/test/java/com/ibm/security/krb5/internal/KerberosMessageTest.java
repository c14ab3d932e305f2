/*
 * Checks the decoding and encoding of KRB-ERROR messages, their pre-authentication data, Ticket
 * and PrincipalName. A pre-authentication-required error built with Kerby is decoded by KRBError
 * and searched through PAData for the salt and parameters of each etype. It is then encoded back
 * and wrapped in a KrbException. Malformed DER is refused with IOException, and principal names
 * are parsed, encoded, matched and salted.
 */
package com.ibm.security.krb5.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.KrbException;
import com.ibm.security.util.DerInputStream;

import java.util.List;

import org.apache.kerby.kerberos.kerb.KrbErrorCode;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionType;
import org.apache.kerby.kerberos.kerb.type.base.EtypeInfo2;
import org.apache.kerby.kerberos.kerb.type.base.EtypeInfo2Entry;
import org.apache.kerby.kerberos.kerb.type.base.KrbError;
import org.apache.kerby.kerberos.kerb.type.base.NameType;
import org.apache.kerby.kerberos.kerb.type.pa.PaData;
import org.apache.kerby.kerberos.kerb.type.pa.PaDataEntry;
import org.apache.kerby.kerberos.kerb.type.pa.PaDataType;
import org.junit.jupiter.api.Test;

class KerberosMessageTest {

    /** A KDC's "pre-authentication required" reply, encoded by another implementation. */
    static byte[] preauthRequired() throws Exception {
        // Two ETYPE-INFO2 entries, AES256 (18) first and then AES128 (17), each salted with the
        // realm and its etype number, such as EXAMPLE.COM17.
        EtypeInfo2 info = new EtypeInfo2();
        for (EncryptionType type : new EncryptionType[] {EncryptionType.AES256_CTS, EncryptionType.AES128_CTS}) {
            EtypeInfo2Entry entry = new EtypeInfo2Entry();
            entry.setEtype(type);
            entry.setSalt("EXAMPLE.COM" + type.getValue());
            // The parameters 00 00 10 00 are the iteration count 4096 as a big-endian int.
            entry.setS2kParams(new byte[] {0, 0, 16, 0});
            info.add(entry);
        }
        PaData methods = new PaData();
        methods.addElement(new PaDataEntry(PaDataType.ETYPE_INFO2, info.encode()));
        // A PW-SALT entry serves etypes that have no ETYPE-INFO2 entry.
        methods.addElement(new PaDataEntry(PaDataType.PW_SALT, "EXAMPLE.COMpw".getBytes()));
        KrbError error = new KrbError();
        error.setStime(org.apache.kerby.kerberos.kerb.type.KerberosTime.now());
        error.setErrorCode(KrbErrorCode.KDC_ERR_PREAUTH_REQUIRED);
        error.setCrealm("EXAMPLE.COM");
        error.setCname(new org.apache.kerby.kerberos.kerb.type.base.PrincipalName("alice", NameType.NT_PRINCIPAL));
        error.setRealm("EXAMPLE.COM");
        error.setSname(new org.apache.kerby.kerberos.kerb.type.base.PrincipalName(
                List.of("krbtgt", "EXAMPLE.COM"), NameType.NT_SRV_INST));
        error.setEtext("NEEDED_PREAUTH");
        error.setEdata(methods.encode());
        return error.encode();
    }

    @Test
    void aKdcErrorReplyDecodesAndEncodesBack() throws Exception {
        byte[] der = preauthRequired();
        KRBError error = new KRBError(der);
        assertEquals(25, error.errorCode);
        assertEquals("NEEDED_PREAUTH", error.eText);
        // getEType gives 18, the etype of the first entry.
        assertEquals(18, error.getEType());
        PAData.SaltAndParams sap = PAData.getSaltAndParams(17, error.getPA());
        assertEquals("EXAMPLE.COM17", sap.salt);
        assertArrayEquals(new byte[] {0, 0, 16, 0}, sap.params);
        // no ETYPE-INFO2 entry for DES3: the PW-SALT
        assertEquals("EXAMPLE.COMpw", PAData.getSaltAndParams(16, error.getPA()).salt);
        // Without pre-authentication data, the salt is null.
        assertNull(PAData.getSaltAndParams(16, null).salt);

        KRBError again = new KRBError(error.asn1Encode());
        // Decoding and re-encoding gives an equal object and the same bytes.
        assertEquals(error, again);
        assertArrayEquals(error.asn1Encode(), again.asn1Encode());

        // The exception's message comes from code 25, and an exception built from an equal error
        // with the same code is equal to it.
        KrbException ex = new KrbException(error.errorCode, error);
        assertEquals("Additional pre-authentication required", ex.getMessage());
        assertSame(error, ex.getError());
        assertEquals(ex, new KrbException(25, again));
        // Code 30 has no message text.
        assertNull(KrbException.errorMessage(30));
    }

    @Test
    void malformedMessagesAreRefused() {
        // a KRB-SAFE where a KRB-ERROR is expected, and a KRB-ERROR without its server name
        assertThrows(java.io.IOException.class, () -> new KRBError(new byte[] {0x74, 0x02, 0x30, 0x00}));
        // An APPLICATION 30 holding an empty SEQUENCE lacks the required fields.
        assertThrows(java.io.IOException.class,
                () -> new KRBError(com.ibm.security.util.DerOutputStream.application(30,
                        new com.ibm.security.util.DerOutputStream().toSequence())));
        // The APPLICATION 1 header says three content bytes follow, but only two do.
        assertThrows(java.io.IOException.class, () -> new Ticket(new byte[] {0x61, 0x03, 0x30, 0x01}));
    }

    @Test
    void principalNamesKeepTheirParts() throws Exception {
        com.ibm.security.krb5.PrincipalName name = new com.ibm.security.krb5.PrincipalName("host/db.example.com@EXAMPLE.COM");
        assertArrayEquals(new String[] {"host", "db.example.com"}, name.getNameStrings());
        // The salt is the realm followed by each name component, with no separators.
        assertEquals("EXAMPLE.COMhostdb.example.com", name.getSalt());
        com.ibm.security.krb5.PrincipalName decoded = new com.ibm.security.krb5.PrincipalName(
                new DerInputStream(name.asn1Encode()), name.getRealm());
        assertEquals(name.toString(), decoded.toString());
        assertTrue(name.match(decoded));
        assertTrue(name.match(new com.ibm.security.krb5.PrincipalName("host/db.example.com")));
        // A name with no realm matches, while one with a different realm does not.
        assertFalse(name.match(new com.ibm.security.krb5.PrincipalName("host/db.example.com@OTHER")));
        assertThrows(RealmException.class, () -> new com.ibm.security.krb5.PrincipalName("alice@"));
        // An empty realm after the @ and an empty component between slashes are both refused.
        assertThrows(RealmException.class, () -> new com.ibm.security.krb5.PrincipalName("a//b"));
    }
}
