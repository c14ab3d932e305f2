/*
 * Tests the context-establishment tokens against a local KDC. A @BeforeAll AS exchange gets a
 * ticket and session key for a host service, and every test reuses them. Each AP-REQ is encoded by
 * one KrbTokenDecoder and decoded by another built from the bytes. The authenticator is then
 * decrypted directly with the session key, so the RFC 1964 checksum field can be checked byte by
 * byte. Other tests cover the GSS framing around inner tokens, the key factories' failures, and
 * AP-REP and KRB-ERROR tokens built with Kerby. Kerby also reads back the AP-REQ body, so the two
 * encoders are compared.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbAsReqBuilder;
import com.ibm.security.krb5.LocalKdc;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.KRBCred;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;

import org.apache.kerby.kerberos.kerb.KrbErrorCode;
import org.apache.kerby.kerberos.kerb.type.ap.ApOption;
import org.apache.kerby.kerberos.kerb.type.ap.ApRep;
import org.apache.kerby.kerberos.kerb.type.ap.ApReq;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionType;
import org.apache.kerby.kerberos.kerb.type.base.KrbError;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ContextTokenTest {

    @TempDir
    static Path dir;
    static LocalKdc kdc;
    static PrincipalName CLIENT;
    static Credentials creds;
    static EncryptionKey SESSION_KEY;
    static Ticket TICKET;

    /** Credentials for host/server.example.com from an AS exchange with the local KDC. */
    @BeforeAll
    static void asExchange() throws Exception {
        // Runs for the whole class and is closed in stop().
        kdc = new LocalKdc(dir.toFile());
        kdc.addPrincipal("alice@EXAMPLE.COM", "alicepw");
        kdc.addPrincipal("host/server.example.com@EXAMPLE.COM", "hostpw");
        // Points the Kerberos configuration at the file the local KDC provides. It has to be set
        // before the AS request below.
        System.setProperty("java.security.krb5.conf", kdc.krb5Conf.getPath());
        CLIENT = new PrincipalName("alice@EXAMPLE.COM");
        KrbAsReqBuilder builder = new KrbAsReqBuilder(CLIENT, "alicepw".toCharArray());
        // The ticket is asked for directly for the service principal, with name type
        // KRB_NT_SRV_INST, so no TGS exchange is needed.
        builder.setTarget(new PrincipalName("host/server.example.com@EXAMPLE.COM", PrincipalName.KRB_NT_SRV_INST));
        creds = builder.action().getCreds();
        SESSION_KEY = creds.getSessionKey();
        TICKET = creds.getTicket();
    }

    @AfterAll
    static void stop() throws Exception {
        kdc.close();
    }

    /**
     * 0x3f sets the six lowest context flag bits, from delegation (1) up to integrity (32).
     */
    static final int FLAGS = 0x3f;

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    static KRBCred krbCred() throws Exception {
        // A KRB-CRED is [APPLICATION 22] around a SEQUENCE: pvno 5, msg-type 22, a SEQUENCE
        // holding the ticket, and an encrypted part under key usage 14. The encrypted bytes are
        // not meant to be read here.
        return new KRBCred(DerOutputStream.application(22, new DerOutputStream()
                .putTagged(0, new DerOutputStream().putInteger(5))
                .putTagged(1, new DerOutputStream().putInteger(22))
                .putTagged(2, new DerValue(DerValue.tag_Sequence, TICKET.asn1Encode()).toByteArray())
                .putTagged(3, new EncryptedData(SESSION_KEY, "cred part".getBytes(), 14).asn1Encode())
                .toSequence()));
    }

    /**
     * Set by sendApReq and read by the test that called it. JUnit makes a fresh instance per test,
     * so values do not leak between tests.
     */
    byte[] token;
    KrbTokenDecoder received;
    Authenticator authenticator;

    /** Sends an AP-REQ token, decodes it as the acceptor does, and gives the GSS checksum's bytes. */
    byte[] sendApReq(ChannelBindings bindings, int flags, KRBCred cred) throws Exception {
        // Type 1 builds the initiator's AP-REQ with mutual authentication required and sequence
        // number 7. Type 2 parses the bytes as the acceptor would.
        token = new KrbTokenDecoder(1, new APOptions(APOptions.MUTUAL_REQUIRED), creds, 7, bindings, flags, cred,
                null).encode();
        received = (KrbTokenDecoder) new KrbTokenDecoder(2, token, 0, token.length).decode();
        // Key usage 11 is the one for the AP-REQ authenticator. Decrypting here, outside the
        // acceptor, exposes the raw checksum for inspection.
        authenticator = new Authenticator(received.getApReq().authenticator.decrypt(SESSION_KEY, 11));
        // The Checksum is a SEQUENCE of [0] type and [1] value. getData opens each explicit tag so
        // the inner element can be read.
        DerValue[] cksum = new DerInputStream(authenticator.cksum.asn1Encode()).getSequence(2);
        // 0x8003 is the GSS-API checksum type, whose value carries the bindings hash, the flags
        // and any delegation.
        assertEquals(0x8003, cksum[0].getData().getInteger());
        return cksum[1].getData().getOctetString();
    }

    static void assertMajor(int major, org.junit.jupiter.api.function.Executable call) {
        assertEquals(major, assertThrows(GSSException.class, call).getMajor());
    }

    @Test
    void framingWrapsAndUnwrapsTheInnerToken() throws Exception {
        byte[] inner = new byte[300];
        inner[299] = 9;
        // Built as type 2 with a zero length only to reach wrapToken. The inner bytes end in 9 so
        // a truncated copy would show.
        byte[] framed = new KrbTokenDecoder(2, inner, 0, 0).wrapToken(inner);
        // tag 0x60, a long-form length, the Kerberos v5 mechanism's OID
        assertArrayEquals(HexFormat.of().parseHex("6082013706092a864886f712010202"), Arrays.copyOf(framed, 15));
        // Stripping the header must return the inner bytes unchanged.
        assertArrayEquals(inner, BaseToken.extractMechToken(framed, 0, framed.length));
        // A trailing byte shows that readMechToken reads exactly the framed length and leaves the
        // rest in the stream.
        ByteArrayInputStream stream = new ByteArrayInputStream(concat(framed, new byte[] {5}));
        assertArrayEquals(inner, BaseToken.readMechToken(stream));
        assertEquals(5, stream.read());

        // A framing with a different mechanism's OID must be refused by both readers.
        byte[] spnego = new TokenHeader(new Oid("1.3.6.1.5.5.2"), inner).asn1Encode();
        assertMajor(GSSException.DEFECTIVE_TOKEN, () -> BaseToken.extractMechToken(spnego, 0, spnego.length));
        assertMajor(GSSException.DEFECTIVE_TOKEN, () -> BaseToken.readMechToken(new ByteArrayInputStream(spnego)));
        // A length of 100 cuts the framed token short, so the declared length exceeds the bytes
        // given.
        assertMajor(GSSException.DEFECTIVE_TOKEN, () -> BaseToken.extractMechToken(framed, 0, 100));
    }

    @Test
    void keyFactoriesEndInGssExceptionForTheirHiddenNames() {
        // Each call is expected to end in a GSSException with major code FAILURE, not some other
        // exception type.
        assertMajor(GSSException.FAILURE, () -> BaseToken.makeDesKey(new byte[8]));
        assertMajor(GSSException.FAILURE, () -> BaseToken.makeAesKey(new byte[16]));
    }

    @Test
    void apReqTokenCarriesFlagsAndDelegatedCredentials() throws Exception {
        KRBCred cred = krbCred();
        byte[] checksum = sendApReq(null, FLAGS, cred);
        // Parsing the checksum bytes fills in the flags and delegated credentials that are read
        // back below.
        received.parseChecksumData(checksum);
        assertEquals(FLAGS, received.getFlags());
        // Compared by re-encoding, so the check is on DER equality.
        assertArrayEquals(cred.asn1Encode(), received.getKrbCred().asn1Encode());
        assertEquals(7, authenticator.seqNumber);
        assertTrue(CLIENT.match(authenticator.cname));

        // token id 01 00, then an AP-REQ that decodes to the same DER and that another implementation reads
        byte[] body = received.getApReq().asn1Encode();
        // The inner token is exactly the two-byte token id followed by the AP-REQ body, with no
        // GSS framing.
        assertArrayEquals(concat(new byte[] {1, 0}, body), token);
        // Kerby decodes the same body independently, confirming that the options and the service
        // name follow the standard encoding.
        ApReq other = new ApReq();
        other.decode(body);
        assertTrue(other.getApOptions().isFlagSet(ApOption.MUTUAL_REQUIRED));
        assertFalse(other.getApOptions().isFlagSet(ApOption.USE_SESSION_KEY));
        assertEquals("host/server.example.com", other.getTicket().getSname().getName());
    }

    @Test
    void gssChecksumFieldFollowsRfc1964() throws Exception {
        // no bindings, no delegation: Lgth 16, sixteen zero bytes, the flags, little-endian
        assertArrayEquals(concat(new byte[] {16, 0, 0, 0}, new byte[16], new byte[] {0x22, 0, 0, 0}),
                sendApReq(null, 0x22, null));

        // bindings: the MD5 of each address (type, length, value), then the application data
        ChannelBindings bindings = new ChannelBindings(InetAddress.getByName("127.0.0.1"), null, "app".getBytes());
        // The expected hash is computed here with MD5 independently of the code under test.
        byte[] bnd = MessageDigest.getInstance("MD5").digest(new byte[] {2, 0, 0, 0, 4, 0, 0, 0, 127, 0, 0, 1,
            (byte) 255, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 'a', 'p', 'p'});
        byte[] bound = sendApReq(bindings, 0x22, null);
        received.parseChecksumData(bound);
        // The acceptor is expected to hand back exactly the 16 hash bytes carried in the field.
        assertArrayEquals(bnd, received.getChannelBinding());
        assertNull(received.getKrbCred());

        // delegation: DlgOpt 1, Dlgth, then the KRB-CRED
        KRBCred krbCred = krbCred();
        byte[] cred = krbCred.asn1Encode();
        byte[] delegated = sendApReq(null, 0x23, krbCred);
        // From byte 24, after Lgth, the 16 binding bytes and the 4 flag bytes, come DlgOpt 1 and
        // the two-byte little-endian Dlgth, then the KRB-CRED itself.
        assertArrayEquals(concat(new byte[] {1, 0, (byte) cred.length, (byte) (cred.length >> 8)}, cred),
                Arrays.copyOfRange(delegated, 24, delegated.length));

        // the acceptor refuses a field too short, a wrong Lgth and a wrong Dlgth
        assertMajor(GSSException.DEFECTIVE_TOKEN, () -> received.parseChecksumData(Arrays.copyOf(delegated, 23)));
        byte[] lgth = delegated.clone();
        // Lgth must be 16, so a value of 8 is refused.
        lgth[0] = 8;
        assertMajor(GSSException.DEFECTIVE_TOKEN, () -> received.parseChecksumData(lgth));
        byte[] dlgth = delegated.clone();
        // Byte 26 is the low byte of Dlgth, so incrementing it claims one more byte than actually
        // follows.
        dlgth[26]++;
        assertMajor(GSSException.DEFECTIVE_TOKEN, () -> received.parseChecksumData(dlgth));
    }

    @Test
    void apRepAndKrbErrorTokensDecode() throws Exception {
        org.apache.kerby.kerberos.kerb.type.base.EncryptedData encPart =
                new org.apache.kerby.kerberos.kerb.type.base.EncryptedData();
        // The decoder is only checked for structure, so the cipher bytes are arbitrary.
        encPart.setEType(EncryptionType.AES256_CTS);
        encPart.setCipher(new byte[] {1, 2, 3});
        ApRep rep = new ApRep();
        rep.setEncryptedEncPart(encPart);
        // Token id 02 00 marks an AP-REP.
        byte[] repToken = concat(new byte[] {2, 0}, rep.encode());
        KrbTokenDecoder decoded = (KrbTokenDecoder) new KrbTokenDecoder(2, repToken, 0, repToken.length).decode();
        assertArrayEquals(rep.encode(), decoded.getApRep().asn1Encode());
        // An AP-REP token must not be reported as an error token.
        assertFalse(new Krb5TokenErrorUtil(repToken, 0, repToken.length).isErrorToken());

        KrbError error = new KrbError();
        error.setStime(org.apache.kerby.kerberos.kerb.type.KerberosTime.now());
        error.setErrorCode(KrbErrorCode.KRB_AP_ERR_SKEW);
        error.setRealm("EXAMPLE.COM");
        error.setSname(new org.apache.kerby.kerberos.kerb.type.base.PrincipalName("host/server.example.com"));
        error.setEtext("clock skew");
        error.setEdata(new byte[] {4, 2});
        // A leading byte 7 sits before the token so that the offset and length arguments are
        // exercised. 03 00 is the KRB-ERROR token id.
        byte[] errorToken = concat(new byte[] {7}, new byte[] {3, 0}, error.encode());
        Krb5TokenErrorUtil util = new Krb5TokenErrorUtil(errorToken, 1, errorToken.length - 1);
        assertTrue(util.isErrorToken());
        // 37 is the numeric code of KRB_AP_ERR_SKEW.
        assertEquals(37, util.getErrorCode());
        assertEquals("clock skew", util.getErrorString());
        assertArrayEquals(new byte[] {4, 2}, util.getEData());

        // A token with another id over an empty SEQUENCE is expected to make the constructor
        // throw.
        assertThrows(Exception.class, () -> new Krb5TokenErrorUtil(new byte[] {4, 0, 0x30, 0}, 0, 4));
    }
}
