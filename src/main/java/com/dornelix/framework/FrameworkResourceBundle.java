package com.dornelix.framework;

import com.dornelix.framework.internal.LanguageBundleManager;

import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Wraps a ResourceBundle, passing looked up strings through an optional
 * message delegate.
 * <p>
 * The client may set its specific service as IMessageDelegate with
 * setMessageDelegate(IMessageDelegate service).
 * 
 */
public class FrameworkResourceBundle {
	/**
	 * @see IMessageDelegate
	 */
	private static IMessageDelegate sDelegate = null;

	/**
	 * Set the message service provider.
	 * 
	 * @param delegate
	 *            the IMessageDelegate to use
	 * @see IMessageDelegate
	 */
	public static void setMessageDelegate(IMessageDelegate delegate) {
		// A single static delegate is shared by every bundle and by plugin labels; setting it
		// changes translations everywhere at once.
		sDelegate = delegate;
	}

	/**
	 * Return the active message delegate.
	 * 
	 * @return the active delegate
	 * @see #setMessageDelegate(IMessageDelegate)
	 */
	public static IMessageDelegate getMessageDelegate() {
		return sDelegate;
	}

	/**
	 * @see ResourceBundle#getBundle(String)
	 * @param baseName
	 *            the base name of the bundle to translate
	 * @return the requested delegating bundle
	 */
	public static FrameworkResourceBundle getBundle(String baseName) {
		return new FrameworkResourceBundle(baseName);
	}

	/**
	 * Get bundle for base with locale and control.
	 * 
	 * @param baseName
	 *            the base resource name
	 * @param locale
	 *            the locale
	 * @param control
	 *            the controller of the bundle load
	 * @return the framework resource version or null
	 * @see ResourceBundle#getBundle(String, Locale, ResourceBundle.Control)
	 */
	public static FrameworkResourceBundle getBundle(String baseName, Locale locale,
			ResourceBundle.Control control) {
		// ResourceBundle.getBundle throws MissingResourceException and does not return null, so
		// callers must catch that exception.
		ResourceBundle bundle = ResourceBundle.getBundle(baseName, locale,
				LanguageBundleManager.getClassLoaderForLanguageBundle(), control);
		return bundle != null ? new FrameworkResourceBundle(bundle) : null;
	}

	/**
	 * @see #getBundle(String)
	 * @param baseName
	 *            the base name of the translation
	 */
	public FrameworkResourceBundle(String baseName) {
		resourceBundle = ResourceBundle.getBundle(baseName, Locale.getDefault(),
				LanguageBundleManager.getClassLoaderForLanguageBundle());
	}

	/**
	 * Wrap the given bundle.
	 * 
	 * @param bundle
	 *            the actual bundle to work with
	 */
	protected FrameworkResourceBundle(ResourceBundle bundle) {
		resourceBundle = bundle;
	}

	/**
	 * @see ResourceBundle
	 */
	private ResourceBundle resourceBundle;

	/**
	 * Get the specified string for the given key.
	 * 
	 * @param key
	 *            the key to locate
	 * @return the string from the bundle
	 */
	public String getString(String key) {
		try {
			String text = resourceBundle.getString(key);
			// The delegate receives both the key and the bundle text and may replace the text.
			if (sDelegate != null)
				text = sDelegate.translateString(key, text);
			return text;
		} catch (MissingResourceException e) {
			Log.of(FrameworkResourceBundle.class).error("Missing resource for {0}", key);
			// A missing key is logged and then rethrown, so the caller still decides the fallback.
			throw e;
		}
	}

	/**
	 * @see ResourceBundle#getStringArray(String)
	 * @param key
	 *            the key to locate
	 * @return the string array from the bundle
	 */
	public String[] getStringArray(String key) {
		// Arrays and objects are returned as stored and do not pass through the message delegate.
		return resourceBundle.getStringArray(key);
	}

	/**
	 * @see ResourceBundle#getObject(String)
	 * @param key
	 *            the key to locate
	 * @return the object from the bundle
	 */
	public Object getObject(String key) {
		return resourceBundle.getObject(key);
	}

	/**
	 * @see ResourceBundle#getKeys()
	 * @return the enumeration of keys
	 */
	public Enumeration<String> getKeys() {
		return resourceBundle.getKeys();
	}
}
