/*
 * Builds and reads the Kerberos tokens of a GSS context: an AP-REQ, AP-REP or KRB-ERROR message
 * prefixed by a two-byte type ID. encode() works only on instances of version 1 and turns a held
 * message, or the AP-REQ ingredients given to the long constructor, into bytes. decode() works
 * only on version 2 instances made from raw bytes; it splits off the ID and returns a new
 * version-3 instance holding the parsed message. The state field records which message an instance
 * holds and gates every accessor. buildChecksumData writes the authenticator checksum layout, and
 * parseChecksumData reads that same layout back into the flags, channelBinding and krbCred fields.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APRep;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KRBCred;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;

class KrbTokenDecoder extends BaseToken {
    /**
     * Checksum type given to the Checksum placed in the authenticator built by encode().
     */
    public static final int GSS_CHECKSUM_TYPE = 0x8003;
    /**
     * Fixed part of the checksum data: 4-byte binding length + 16-byte binding + 4-byte flags = 24
     * bytes, the minimum parseChecksumData accepts.
     */
    public static final int TOKEN_HEADER_LENGTH = 24;
    public static final int CHANNEL_BINDING_LENGTH = 16;
    static final byte PAD_BYTE = 0;
    /**
     * Type IDs written before the ASN.1 body by encode() and compared against the first
     * TOKEN_ID_LENGTH bytes by decode().
     */
    public static final byte[] AP_REQ_TOKEN_ID = {
            (byte) 0x01, (byte) 0x00
    };
    public static final byte[] AP_REP_TOKEN_ID = {
            (byte) 0x02, (byte) 0x00
    };
    public static final byte[] KRB_ERROR_TOKEN_ID = {
            (byte) 0x03, (byte) 0x00
    };
    public static final int TOKEN_ID_LENGTH = 2;
    /**
     * Which message an instance holds; only the raw-bytes constructor leaves STATE_NONE, and
     * encode() rejects that state.
     */
    static final int STATE_NONE = 0;
    static final int STATE_AP_REQ = 1;
    static final int STATE_AP_REP = 2;
    static final int STATE_KRB_ERROR = 3;
    private APRep apRep = null;
    private APReq apReq = null;
    private KRBError krbError = null;
    /**
     * The caller's array as passed in, kept by reference; only tokenBytes, the copied slice, is
     * read by decode().
     */
    private byte[] source = null;
    /**
     * Checked by encode() to pick the token ID and by every getter to refuse access to a message
     * the instance does not hold.
     */
    private int state = KrbTokenDecoder.STATE_NONE;
    private APOptions apOptions = null;
    private int seqNumber = 0;
    /**
     * Outgoing bindings supplied to the long constructor; buildChecksumData encodes them, using an
     * empty encoding when null.
     */
    private ChannelBindings channelBindings = null;
    /**
     * Raw binding bytes read from a received checksum by parseChecksumData, returned by
     * getChannelBinding; buildChecksumData does not set this field.
     */
    private byte[] channelBinding = null;
    /**
     * Set by the long constructor for outgoing tokens and overwritten by parseChecksumData for
     * received ones.
     */
    private int flags = 0;
    private KRBCred krbCred = null;
    private Authenticator authenticator = null;
    private Credentials credentials = null;
    /**
     * Copy of the received token, type ID included; null for instances built from message objects.
     */
    private byte[] tokenBytes = null;
    private EncryptionKey subKey = null;
    /**
     * 1 to encode, 2 to decode raw bytes, 3 for the parsed result; getFlags, getKrbCred and
     * getChannelBinding demand 3.
     */
    private int version;

    // Message texts, stored masked and unmasked once at class load.
    private static final String[] messageTable;
    static {
        String[] masked = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                ""
        };
        // Filled once in the static block; each entry is the unmasked form of the matching masked
        // entry, indexed by the constants used at each throw site.
        messageTable = new String[masked.length];
        for (int i = 0; i < masked.length; i++) {
            messageTable[i] = unmask(masked[i]);
        }
    }

    /**
     * Reverses the masking by XORing each char with one of five keys chosen by its position modulo
     * 5, so position 7 uses the key for case 2; the same key cycle applied again gives the masked
     * text back.
     */
    private static String unmask(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 53;
                    break;
                case 1:
                    key = 48;
                    break;
                case 2:
                    key = 30;
                    break;
                case 3:
                    key = 71;
                    break;
                default:
                    key = 27;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes every table entry share one pooled String instance with equal literals.
        return new String(chars).intern();
    }

    //
    // We're decoding a basic kerberos token.
    // The token bytes are copied out of the source buffer.
    //
    KrbTokenDecoder(int appProtoVersion, byte[] tokenBytes, int offset, int len)
            throws GSSException {
        // Ensure valid app protocol version.
        if (appProtoVersion != 1 && appProtoVersion != 2 && appProtoVersion != 3) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    messageTable[13],
                    new Integer[] {
                            new Integer(appProtoVersion)
                    });
        }
        // Stored only after the 1..3 check, so no instance ever carries another version.
        version = appProtoVersion;

        source = tokenBytes;
        // Copies exactly len bytes starting at offset; System.arraycopy throws if offset+len runs
        // past the source array or len is negative, before any field is set beyond version and
        // source.
        this.tokenBytes = new byte[len];
        System.arraycopy(source, offset, this.tokenBytes, 0, len);
    }


    /**
     * Wraps an already parsed AP-REQ; authenticator stays null here, so getAuthenticator returns
     * null for such instances.
     */
    KrbTokenDecoder(int appProtoVersion, APReq apReq) throws GSSException {
        // Ensure valid app protocol version.
        if (appProtoVersion != 1 && appProtoVersion != 2 && appProtoVersion != 3) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    messageTable[30],
                    new Integer[] {
                            new Integer(appProtoVersion)
                    });
        }
        version = appProtoVersion;
        this.apReq = apReq;
        state = STATE_AP_REQ;
    }


    /**
     * Wraps an AP-REP message; only getApRep and encode have a use for it.
     */
    KrbTokenDecoder(int appProtoVersion, APRep apRep) throws GSSException {
        // Ensure valid app protocol version.
        if (appProtoVersion != 1 && appProtoVersion != 2 && appProtoVersion != 3) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    messageTable[5],
                    new Integer[] {
                            new Integer(appProtoVersion)
                    });
        }
        version = appProtoVersion;
        this.apRep = apRep;
        state = STATE_AP_REP;
    }


    /**
     * Wraps a KRB-ERROR message, read back through getKrbError.
     */
    KrbTokenDecoder(int appProtoVersion, KRBError krbError) throws GSSException {
        // Ensure valid app protocol version.
        if (appProtoVersion != 1 && appProtoVersion != 2 && appProtoVersion != 3) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    messageTable[15],
                    new Integer[] {
                            new Integer(appProtoVersion)
                    });
        }
        version = appProtoVersion;
        this.krbError = krbError;
        state = STATE_KRB_ERROR;
    }



    /**
     * Collects the ingredients of an outgoing AP-REQ; apReq stays null so that the first encode()
     * builds the authenticator and request from them.
     */
    KrbTokenDecoder(int appProtoVersion,
                    APOptions apOpts,
                    Credentials creds,
                    int seqNum,
                    ChannelBindings bindings,
                    int gssFlags,
                    KRBCred krbCred,
                    EncryptionKey subKey)
            throws GSSException {

        // Ensure valid app protocol version.
        if (appProtoVersion != 1 && appProtoVersion != 2 && appProtoVersion != 3) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    messageTable[21],
                    new Integer[] {
                            new Integer(appProtoVersion)
                    });
        }
        version = appProtoVersion;
        state = STATE_AP_REQ;
        apOptions = apOpts;
        credentials = creds;
        seqNumber = seqNum;
        channelBindings = bindings;
        flags = gssFlags;
        this.krbCred = krbCred;
        this.subKey = subKey;
    }


    //
    // Get the token bytes: the token type ID followed by the encoded body.
    //
    @Override
    byte[] encode() throws GSSException {
        // Only version-1 instances may be encoded; a decoded (version 3) or raw (version 2)
        // instance fails here.
        if (version != 1) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    messageTable[25],
                    new Integer[] {
                            new Integer(version)
                    });
        }
        try {
            byte[] tokenId = null;
            byte[] bodyToken = null;

            // Picks the ID and body by state; STATE_AP_REQ is taken even when apReq is null,
            // because the body can then be built from the stored credentials.
            if (state == STATE_AP_REQ) {
                tokenId = AP_REQ_TOKEN_ID;

                // Set either by the APReq constructor or by an earlier encode() on this instance,
                // so repeated calls reuse the same request.
                if (apReq != null) {
                    bodyToken = apReq.asn1Encode();
                } else {

                    // Built first because its bytes go into the authenticator's checksum.
                    byte[] checksumData = buildChecksumData();

                    // Current time; its microsecond part is passed separately as the
                    // authenticator's microsecond field.
                    KerberosTime ctime = new KerberosTime(true);
                    Realm clientRealm = credentials.getClient().getRealm();
                    // Realm fallback order: the client principal's realm, then the configured
                    // default realm, then the server principal's realm.
                    if (clientRealm == null) {
                        try {
                            String realmString = Config.getInstance().
                                    getDefaultRealm();
                            clientRealm = new Realm(realmString);
                        } catch (RealmException re) {
                            // Fall through
                        } catch (KrbException ke) {
                            // Fall through
                        }
                        // Reached with null when the client has no realm and the default realm
                        // lookup threw or gave null.
                        if (clientRealm == null)
                            clientRealm = credentials.getServer().getRealm();
                    }
                    // The authenticator carries the GSS checksum, the optional subkey and the
                    // sequence number, and is kept in the field for getAuthenticator.
                    authenticator = new Authenticator(
                            clientRealm,
                            credentials.getClient(),
                            new Checksum(checksumData, GSS_CHECKSUM_TYPE),
                            ctime.getMicroSeconds(),
                            ctime,
                            subKey,
                            new Integer(seqNumber),
                            null);

                    EncryptionKey sessionKey = null;
                    EncryptedData encAuthData = null;

                    // The authenticator is encrypted with the ticket's session key, so the
                    // acceptor can decrypt it only after decrypting the ticket.
                    sessionKey = credentials.getSessionKey();

                    if (EncryptedData.isDesEncType(sessionKey.getEType())) {
                        encAuthData = new EncryptedData(sessionKey,
                                authenticator.asn1Encode(),
                                11);
                    } else {
                        encAuthData = new EncryptedData(sessionKey,
                                authenticator.asn1Encode(),
                                11);
                    }

                    // Stored in the field, so a later encode() takes the apReq != null branch.
                    apReq = new APReq(apOptions,
                            credentials.getTicket(),
                            encAuthData);

                    bodyToken = apReq.asn1Encode();
                }
            } else if (state == STATE_AP_REP && apRep != null) {
                // AP-REP and KRB-ERROR need their message object present; a null one falls to the
                // error branch below.
                tokenId = AP_REP_TOKEN_ID;
                bodyToken = apRep.asn1Encode();
            } else if (state == STATE_KRB_ERROR && krbError != null) {
                tokenId = KRB_ERROR_TOKEN_ID;
                bodyToken = krbError.asn1Encode();
            } else {
                // Covers STATE_NONE and AP-REP or KRB-ERROR states with no message set.
                I18NException.throwGSSException(GSSException.FAILURE, 0,
                        messageTable[22],
                        new Integer[] {
                                new Integer(state)
                        });
            }

            // Output is the 2-byte ID followed by the ASN.1 body, so a 100-byte body gives a
            // 102-byte token.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bos.write(tokenId, 0, tokenId.length);
            bos.write(bodyToken, 0, bodyToken.length);
            return bos.toByteArray();
        } catch (GSSException gsse) {
            throw gsse;
        } catch (KrbException ke) {
            I18NException.throwGSSException(GSSException.FAILURE, ke.returnCode(),
                    messageTable[23],
                    new String[] {
                            ke.toString()
                    });
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    messageTable[24],
                    new String[] {
                            e.toString()
                    });
        }
        // Only reached if throwGSSException returns; it satisfies Java's need for a return on
        // every path.
        return null;
    }


    @Override
    BaseToken decode() throws GSSException {
        // Only raw-bytes instances, built with version 2, may be decoded.
        if (version != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    messageTable[4],
                    new Integer[] {
                            new Integer(version)
                    });
        }

        try {
            // A token shorter than TOKEN_ID_LENGTH makes arraycopy throw; that is reported as
            // FAILURE by the general catch, not as DEFECTIVE_TOKEN.
            byte tokenTypeID[] = new byte[TOKEN_ID_LENGTH];
            System.arraycopy(tokenBytes, 0, tokenTypeID, 0, TOKEN_ID_LENGTH);
            // Body is everything after the ID, e.g. a 50-byte token gives a 48-byte body.
            byte[] krb5Token = new byte[tokenBytes.length - TOKEN_ID_LENGTH];
            System.arraycopy(tokenBytes,
                    TOKEN_ID_LENGTH,
                    krb5Token,
                    0,
                    krb5Token.length);

            // The result is a new instance of version 3 and the matching state, which is what
            // getFlags, getKrbCred and getChannelBinding require.
            if (Arrays.equals(tokenTypeID, AP_REQ_TOKEN_ID))
                return new KrbTokenDecoder(3, new APReq(krb5Token));

            else if (Arrays.equals(tokenTypeID, AP_REP_TOKEN_ID))
                return new KrbTokenDecoder(3, new APRep(krb5Token));

            else if (Arrays.equals(tokenTypeID, KRB_ERROR_TOKEN_ID))
                return new KrbTokenDecoder(3, new KRBError(krb5Token));

            else
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                        messageTable[3],
                        new String[] {
                                Byte.toString(tokenTypeID[0]) + Byte.toString(tokenTypeID[1])
                        });

        } catch (GSSException gsse) {
            // An unknown ID reaches here as DEFECTIVE_TOKEN; its message shows both bytes in
            // decimal joined, so 0x04,0x00 shows as "40".
            throw gsse;
        } catch (KrbException ke) {
            I18NException.throwGSSException(GSSException.FAILURE, ke.returnCode(),
                    messageTable[2],
                    new String[] {
                            ke.toString()
                    });
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    messageTable[1],
                    new String[] {
                            e.toString()
                    });
        }
        // Only reached if throwGSSException returns after a failure.
        return null;
    }



    //
    // Return the state that the token is in.
    //
    int getState() {
        // Compare with the STATE_ constants; STATE_NONE means a raw instance that has not been
        // decoded.
        return state;
    }


    //
    // Returns the APRep; only valid in STATE_AP_REP.
    //
    APRep getApRep() throws GSSException {
        // Each message getter checks the state instead of the field, so a wrong-type request fails
        // with UNAVAILABLE rather than returning null.
        if (state == STATE_AP_REP) {
            return apRep;
        } else {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                    messageTable[0],
                    new Integer[] {
                            new Integer(state)
                    });
        }
        return null;
    }


    //
    // Returns the APReq; only valid in STATE_AP_REQ.
    //
    APReq getApReq() throws GSSException {
        if (state == STATE_AP_REQ) {
            return apReq;
        } else {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                    messageTable[27],
                    new Integer[] {
                            new Integer(state)
                    });
        }
        return null;
    }


    //
    // Returns the KRBError; only valid in STATE_KRB_ERROR.
    //
    KRBError getKrbError() throws GSSException {
        if (state == STATE_KRB_ERROR) {
            return krbError;
        } else {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                    messageTable[26],
                    new Integer[] {
                            new Integer(state)
                    });
        }
        return null;
    }


    /**
     * Throws UNAVAILABLE in every call; the return only satisfies the compiler.
     */
    byte[] unsupported() throws GSSException {
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                messageTable[19],
                new String[] {
                        messageTable[20]
                });
        return null;
    }


    /**
     * Layout: binding length (4 bytes, always CHANNEL_BINDING_LENGTH), binding bytes, flags (4
     * bytes), then, when krbCred is set, the value 1 and the cred length in 2 bytes each followed
     * by the cred.
     */
    private byte[] buildChecksumData() throws GSSException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] integerAsLittleEndian = null;
            byte[] channelBinding = null;

            // channel binding length
            integerAsLittleEndian = intToLeBytes4(CHANNEL_BINDING_LENGTH);
            // The length written is the constant 16, not the length of the encoding that follows.
            bos.write(integerAsLittleEndian, 0, integerAsLittleEndian.length);

            // channel binding
            if (channelBindings == null) {
                // The local variable shadows the channelBinding field, which this method leaves
                // untouched.
                channelBinding = ChannelBindings.getEmptyEncoding();
            } else {
                // encode() must run before getEncoded() so the encoded bytes exist.
                channelBindings.encode();
                channelBinding = channelBindings.getEncoded();
            }
            bos.write(channelBinding, 0, channelBinding.length);

            // flags
            integerAsLittleEndian = intToLeBytes4(flags);
            bos.write(integerAsLittleEndian, 0, integerAsLittleEndian.length);

            // krb cred
            if (krbCred != null) {
                // With a cred, the two extra 2-byte fields add 4 bytes, e.g. a 300-byte cred with
                // a 16-byte binding gives 24 + 4 + 300 = 328 bytes.
                integerAsLittleEndian = intToLeBytes(1, 2);
                bos.write(integerAsLittleEndian, 0, integerAsLittleEndian.length);
                byte[] krbCredBytes = krbCred.asn1Encode();
                // Only 2 bytes of the length are written, matching the 2 bytes parseChecksumData
                // reads back.
                bos.write(intToLeBytes(krbCredBytes.length, 2), 0, 2);
                bos.write(krbCredBytes, 0, krbCredBytes.length);
            }
            // Without a cred, and with a 16-byte binding encoding, this is exactly
            // TOKEN_HEADER_LENGTH bytes.
            return bos.toByteArray();
        } catch (GSSException gsse) {
            throw gsse;
        } catch (KrbException ke) {
            I18NException.throwGSSException(GSSException.FAILURE, ke.returnCode(),
                    messageTable[16],
                    new String[] {
                            ke.toString()
                    });
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    messageTable[17],
                    new String[] {
                            e.toString()
                    });
        }
        return null;
    }


    /**
     * Reads the layout written by buildChecksumData and stores the binding, flags and any KRBCred
     * in fields for the getters; the caller supplies the checksum bytes.
     */
    void parseChecksumData(byte[] checksum) throws GSSException {
        byte[] tmpInt;
        int bindingLength;
        int offset = 0;
        int len = 0;

        try {
            // Anything shorter than 24 bytes cannot hold the length, binding and flags.
            if (checksum.length < TOKEN_HEADER_LENGTH) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                        messageTable[10],
                        new Integer[] {
                                new Integer(checksum.length), new Integer(TOKEN_HEADER_LENGTH)
                        });
            }

            // channel binding length
            bindingLength = leBytesToInt(checksum);
            // bindingLength is read by leBytesToInt from the first bytes of the checksum and must
            // equal 16, the length buildChecksumData writes.
            if (bindingLength != CHANNEL_BINDING_LENGTH) {
                throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0,
                        messageTable[8] +
                                bindingLength +
                                messageTable[12] +
                                CHANNEL_BINDING_LENGTH);
            }

            // skip the length we just read.
            offset = offset + 4;

            //
            // read in the channel binding
            //
            channelBinding = new byte[bindingLength];
            // Binding occupies offsets 4..19, flags 20..23.
            System.arraycopy(checksum,
                    offset,
                    channelBinding,
                    0,
                    channelBinding.length);

            // After this offset is 20, and after the flags it is 24.
            offset = offset + channelBinding.length;

            //
            // read in the flags.
            //
            tmpInt = new byte[4];
            System.arraycopy(checksum,
                    offset,
                    tmpInt,
                    0,
                    tmpInt.length);
            // Replaces any flags set earlier on this instance.
            flags = leBytesToInt(tmpInt);
            offset = offset + tmpInt.length;

            //
            // If the token is only TOKEN_HEADER_LENGTH then there is no KRBCred present.
            //
            if (checksum.length == TOKEN_HEADER_LENGTH)
                return;

            //
            // Sanity check!
            //
            if (checksum.length < (TOKEN_HEADER_LENGTH + 2 + 2)) {
                // A length of exactly 24 has returned above with krbCred unchanged; 25 to 27 bytes
                // cannot hold the two 2-byte fields and fail here.
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                        messageTable[7],
                        new Integer[] {
                                new Integer(checksum.length), new Integer((TOKEN_HEADER_LENGTH + 2 + 2))
                        });
            }

            //
            // check the length of the KRBCred
            //
            offset = offset + 2;
            // The 2 bytes at offsets 24..25 are skipped unread; the cred length is taken from
            // offsets 26..27.
            tmpInt = new byte[2];
            System.arraycopy(checksum,
                    offset,
                    tmpInt,
                    0,
                    tmpInt.length);

            // readIntLE turns the 2 length bytes into the cred length.
            len = readIntLE(tmpInt, tmpInt.length);
            offset = offset + tmpInt.length;
            // The cred must fill the rest exactly: a 328-byte checksum needs len 300, since 328 -
            // 24 - 4 = 300.
            if (len != (checksum.length - TOKEN_HEADER_LENGTH - 4)) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                        messageTable[6],
                        new Integer[] {
                                new Integer(len), new Integer(checksum.length - TOKEN_HEADER_LENGTH - 4)
                        });
            }

            tmpInt = new byte[len];
            System.arraycopy(checksum,
                    offset,
                    tmpInt,
                    0,
                    tmpInt.length);

            // Parse errors from the cred's ASN.1 come back as KrbException and are reported with
            // its return code.
            krbCred = new KRBCred(tmpInt);
        } catch (GSSException gsse) {
            // A GSSException from an earlier check passes through unchanged; any other exception,
            // such as an out-of-range copy, becomes FAILURE.
            throw gsse;
        } catch (KrbException ke) {
            I18NException.throwGSSException(GSSException.FAILURE, ke.returnCode(),
                    messageTable[11],
                    new String[] {
                            ke.toString()
                    });
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    messageTable[9],
                    new String[] {
                            e.toString()
                    });
        }
    }


    /**
     * Checks state only, not version; returns the authenticator built by encode(), or null if none
     * was built on this instance.
     */
    Authenticator getAuthenticator() throws GSSException {
        if (state != STATE_AP_REQ) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                    messageTable[28],
                    new Integer[] {
                            new Integer(state)
                    });
        }
        return authenticator;
    }


    /**
     * Requires a decoded AP-REQ (state AP_REQ, version 3); the value is whatever parseChecksumData
     * stored, or 0 if it was never called.
     */
    int getFlags() throws GSSException {
        if (state != STATE_AP_REQ || version != 3) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                    messageTable[29],
                    new Integer[] {
                            new Integer(state), new Integer(version)
                    });
        }
        return flags;
    }


    /**
     * Null when no parseChecksumData call on this instance found a cred, including checksums of
     * exactly 24 bytes.
     */
    KRBCred getKrbCred() throws GSSException {
        if (state != STATE_AP_REQ || version != 3) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                    messageTable[14],
                    new Integer[] {
                            new Integer(state), new Integer(version)
                    });
        }
        return krbCred;
    }


    // called in STATE_AP_REQ to get the channel binding (Bnd) of the checksum.
    byte[] getChannelBinding() throws GSSException {
        // Same version-3 AP-REQ requirement as getFlags; null until parseChecksumData has run.
        if (state != STATE_AP_REQ || version != 3) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                    messageTable[18],
                    new Integer[] {
                            new Integer(state), new Integer(version)
                    });
        }
        return channelBinding;
    }

}  // KrbTokenDecoder class
