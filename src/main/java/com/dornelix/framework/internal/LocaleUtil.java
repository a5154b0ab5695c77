package com.dornelix.framework.internal;

import java.util.Locale;

public class LocaleUtil {
	/**
	 * @param locale
	 *            a locale as language, language_COUNTRY or
	 *            language_COUNTRY_variant, e.g. fr_CA
	 * @return the locale
	 */
	public static Locale parseLocaleString(String locale) {
		// The limit 3 keeps later underscores in the variant, so "ja_JP_JP_x" gets the variant
		// "JP_x".
		String[] parts = locale.split("_", 3);
		return new Locale(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "");
	}
}
