package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.Config;

import java.util.ArrayList;
import java.util.List;

import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionType;

/**
 * The encryption types a request offers: those krb5.conf lists under a name,
 * else the types this build supports, strongest first.
 */
public final class EncryptionTypes {

    // AES256, AES128, DES3, RC4-HMAC, DES-CBC-MD5, DES-CBC-CRC
    private static final int[] SUPPORTED = {18, 17, 16, 23, 3, 1};

    private EncryptionTypes() {
    }

    /** The types [libdefaults] lists under the name, by name or number, else the supported ones. */
    public static int[] getDefaults(String configName) throws KrbException {
        String configured = Config.getInstance().getDefault(configName, "libdefaults");
        if (configured == null) {
            // Cloned, so callers can't change SUPPORTED.
            return SUPPORTED.clone();
        }
        List<Integer> types = new ArrayList<>();
        // Names are split on whitespace and commas: "aes256-cts, 17" gives two names.
        for (String name : configured.split("[\\s,]+")) {
            try {
                // All digits are read as a type number; anything else is looked up as a name.
                int type = name.matches("\\d+") ? Integer.parseInt(name)
                        : EncryptionHandler.getEncryptionType(name).getValue();
                // a type this build doesn't know is left out
                if (EncryptionHandler.isImplemented(EncryptionType.fromValue(type))) {
                    types.add(type);
                }
            } catch (org.apache.kerby.kerberos.kerb.KrbException e) {
                // a name this build doesn't know is left out
            }
        }
        // A list that names nothing supported is an error; it doesn't fall back to the supported
        // types.
        if (types.isEmpty()) {
            throw new KrbException("No supported encryption type in " + configName + " = " + configured, true);
        }
        return types.stream().mapToInt(Integer::intValue).toArray();
    }

    /** The default types for which one of the keys is given. */
    public static int[] getDefaults(String configName, EncryptionKey[] keys) throws KrbException {
        List<Integer> types = new ArrayList<>();
        for (int type : getDefaults(configName)) {
            // The configured order is kept, and types with no key are dropped.
            if (EncryptionKey.findKey(type, keys) != null) {
                types.add(type);
            }
        }
        if (types.isEmpty()) {
            throw new KrbException("No key of a default encryption type", true);
        }
        return types.stream().mapToInt(Integer::intValue).toArray();
    }
}
