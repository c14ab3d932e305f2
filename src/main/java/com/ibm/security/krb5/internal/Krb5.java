/*
 * Maps Kerberos error codes to the keys of their message texts, through a table that the static
 * block fills once when the class loads and that getErrorMessageKey reads by index.
 */
package com.ibm.security.krb5.internal;

/**
 * Kerberos protocol values: the error codes of RFC 4120 section 7.5.9.
 */
public class Krb5 {

    /**
     * Indexed by error code, so the length 62 covers codes 0 to 61; any slot the static block
     * leaves unset stays null.
     */
    private static final String[] errorNames = new String[62];

    static {
        // Listed in code order with no gaps, so each name's position is its code: the two nulls
        // take the places of codes 30 and 43, and the last entry, KRB_ERR_RESPONSE_TOO_BIG, lands
        // at 52.
        String[] names = {
            "KDC_ERR_NONE", "KDC_ERR_NAME_EXP", "KDC_ERR_SERVICE_EXP", "KDC_ERR_BAD_PVNO",
            "KDC_ERR_C_OLD_MAST_KVNO", "KDC_ERR_S_OLD_MAST_KVNO", "KDC_ERR_C_PRINCIPAL_UNKNOWN",
            "KDC_ERR_S_PRINCIPAL_UNKNOWN", "KDC_ERR_PRINCIPAL_NOT_UNIQUE", "KDC_ERR_NULL_KEY",
            "KDC_ERR_CANNOT_POSTDATE", "KDC_ERR_NEVER_VALID", "KDC_ERR_POLICY", "KDC_ERR_BADOPTION",
            "KDC_ERR_ETYPE_NOSUPP", "KDC_ERR_SUMTYPE_NOSUPP", "KDC_ERR_PADATA_TYPE_NOSUPP",
            "KDC_ERR_TRTYPE_NOSUPP", "KDC_ERR_CLIENT_REVOKED", "KDC_ERR_SERVICE_REVOKED",
            "KDC_ERR_TGT_REVOKED", "KDC_ERR_CLIENT_NOTYET", "KDC_ERR_SERVICE_NOTYET",
            "KDC_ERR_KEY_EXPIRED", "KDC_ERR_PREAUTH_FAILED", "KDC_ERR_PREAUTH_REQUIRED",
            "KDC_ERR_SERVER_NOMATCH", "KDC_ERR_MUST_USE_USER2USER", "KDC_ERR_PATH_NOT_ACCEPTED",
            "KDC_ERR_SVC_UNAVAILABLE", null, "KRB_AP_ERR_BAD_INTEGRITY", "KRB_AP_ERR_TKT_EXPIRED",
            "KRB_AP_ERR_TKT_NYV", "KRB_AP_ERR_REPEAT", "KRB_AP_ERR_NOT_US", "KRB_AP_ERR_BADMATCH",
            "KRB_AP_ERR_SKEW", "KRB_AP_ERR_BADADDR", "KRB_AP_ERR_BADVERSION", "KRB_AP_ERR_MSG_TYPE",
            "KRB_AP_ERR_MODIFIED", "KRB_AP_ERR_BADORDER", null, "KRB_AP_ERR_BADKEYVER",
            "KRB_AP_ERR_NOKEY", "KRB_AP_ERR_MUT_FAIL", "KRB_AP_ERR_BADDIRECTION", "KRB_AP_ERR_METHOD",
            "KRB_AP_ERR_BADSEQ", "KRB_AP_ERR_INAPP_CKSUM", "KRB_AP_PATH_NOT_ACCEPTED",
            "KRB_ERR_RESPONSE_TOO_BIG"
        };
        // Fills slots 0 to 52, leaving 53 to 59 null.
        System.arraycopy(names, 0, errorNames, 0, names.length);
        // Codes 60 and 61 come after that gap, so they are set by index rather than through the
        // list.
        errorNames[60] = "KRB_ERR_GENERIC";
        errorNames[61] = "KRB_ERR_FIELD_TOOLONG";
    }

    /** The key of the error code's text in the exception bundle, or null for a code RFC 4120 doesn't define. */
    public static String getErrorMessageKey(int code) {
        // The range check turns a negative or too-large code into null without an exception; for
        // example 37 gives KRB_AP_ERR_SKEW, while 55 (an unset slot) and 62 (out of range) both
        // give null.
        return code >= 0 && code < errorNames.length ? errorNames[code] : null;
    }
}
