package com.dornelix.framework;

/**
 * Interface for language bundle service.
 *
 * @see FrameworkResourceBundle#setMessageDelegate(IMessageDelegate)
 */
public interface IMessageDelegate {
    /**
     * Translate the given element to a message delegated to the IMessageDelegate.
     * 
     * @param key the key to translate
     * @param message the language specific string for the key
     * @return the translated message
     */
    public String translateString(String key, String message);
}
