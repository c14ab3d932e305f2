package com.ibm.security.jgss.i18n;

/**
 * A source of localized messages.
 */
public interface I18NResource {

    String getString(String key);

    /**
     * Fills the placeholders of the key's text with args.
     */
    String getFormattedString(String key, Object[] args);
}
