package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerOutputStream;

import java.io.IOException;

/**
 * An initial ticket request:
 *
 * <pre>
 * AS-REQ ::= [APPLICATION 10] KDC-REQ
 * KDC-REQ ::= SEQUENCE {
 *     pvno      [1] INTEGER (5),
 *     msg-type  [2] INTEGER (10),
 *     padata    [3] SEQUENCE OF PA-DATA OPTIONAL,
 *     req-body  [4] KDC-REQ-BODY
 * }
 * </pre>
 */
public class ASReq {

    /**
     * Null leaves padata [3] out of the encoding, but an empty array still writes an empty
     * SEQUENCE under [3].
     */
    private final PAData[] pa;
    public final KDCReqBody reqBody;

    public ASReq(PAData[] pa, KDCReqBody reqBody) {
        this.pa = pa;
        this.reqBody = reqBody;
    }

    /**
     * Fields go out in ascending tag order, [1] to [4], as a DER SEQUENCE needs; pvno and msg-type
     * are always 5 and 10.
     */
    public byte[] asn1Encode() throws IOException {
        DerOutputStream fields = new DerOutputStream();
        fields.putTagged(1, new DerOutputStream().putInteger(5));
        fields.putTagged(2, new DerOutputStream().putInteger(10));
        if (pa != null) {
            DerOutputStream items = new DerOutputStream();
            for (PAData data : pa) {
                items.write(data.asn1Encode());
            }
            fields.putTagged(3, items.toSequence());
        }
        fields.putTagged(4, reqBody.asn1Encode());
        return DerOutputStream.application(10, fields.toSequence());
    }
}
