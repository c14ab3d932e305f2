package com.ibm.security.jgss.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages read from the property bundles of this package: one for general
 * text, one for the text of exceptions.
 */
public class PropertyResource implements I18NResource {

    /**
     * Both bundles load at class initialization, and a missing bundle makes that initialization
     * fail.
     */
    private static final PropertyResource general = new PropertyResource("com.ibm.security.jgss.i18n.general");
    private static final PropertyResource exception = new PropertyResource("com.ibm.security.jgss.i18n.exception");

    private final ResourceBundle bundle;

    private PropertyResource(String bundleName) {
        bundle = ResourceBundle.getBundle(bundleName);
    }

    public static PropertyResource getGeneralInstance() {
        return general;
    }

    public static PropertyResource getExceptionInstance() {
        return exception;
    }

    /** The bundle's text for the key, or the key itself where the bundle has none. */
    @Override
    public String getString(String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    @Override
    public String getFormattedString(String key, Object[] args) {
        // A missing key is formatted as itself, so braces or quotes in it act as MessageFormat
        // syntax.
        return MessageFormat.format(getString(key), args);
    }
}
