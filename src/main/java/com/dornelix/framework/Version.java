package com.dornelix.framework;

/**
 * A version made of dot separated numbers with an optional qualifier after a
 * hyphen, for example <code>1.10.2</code> or <code>0-UNKNOWN</code>.
 * <p>
 * Versions compare number by number, so 1.10 is above 1.9 and a missing
 * number counts as 0. With equal numbers a version without qualifier is above
 * one with a qualifier, and qualifiers compare as text.
 */
public class Version implements Comparable<Version> {
	private final int[] numbers;
	private final String qualifier;
	private final String text;

	private Version(int[] numbers, String qualifier, String text) {
		this.numbers = numbers;
		this.qualifier = qualifier;
		this.text = text;
	}

	/**
	 * Parse a version.
	 * 
	 * @param text
	 *            the version text, numbers separated by dots and an optional
	 *            qualifier after a hyphen
	 * @return the version
	 * @throws IllegalArgumentException
	 *             if the text is not a version
	 */
	public static Version parse(String text) throws IllegalArgumentException {
		int hyphen = text.indexOf('-');
		// The limit of -1 keeps empty parts, so "1." and "1..2" fail in parseInt, and so does "",
		// which splits into one empty part.
		String[] parts = (hyphen < 0 ? text : text.substring(0, hyphen)).split("\\.", -1);
		int[] numbers = new int[parts.length];
		for (int ct = 0; ct < parts.length; ct++) {
			// NumberFormatException is an IllegalArgumentException.
			numbers[ct] = Integer.parseInt(parts[ct]);
		}
		// Without a hyphen the qualifier is null; "1.2-" gives an empty qualifier, which still
		// ranks below no qualifier.
		return new Version(numbers, hyphen < 0 ? null : text.substring(hyphen + 1), text);
	}

	@Override
	public int compareTo(Version other) {
		// A missing number counts as 0, so 1.0 and 1 compare equal: 0 against 0 at index 1.
		for (int ct = 0; ct < Math.max(numbers.length, other.numbers.length); ct++) {
			int result = Integer.compare(ct < numbers.length ? numbers[ct] : 0,
					ct < other.numbers.length ? other.numbers[ct] : 0);
			if (result != 0) {
				return result;
			}
		}
		if (qualifier == null || other.qualifier == null) {
			// Two nulls are equal; otherwise the side without a qualifier is higher, so 1.2 is
			// above 1.2-beta.
			return qualifier == other.qualifier ? 0 : qualifier == null ? 1 : -1;
		}
		return qualifier.compareTo(other.qualifier);
	}

	@Override
	public String toString() {
		// The text as given, so 1.0 and 1 print differently though they compare equal.
		return text;
	}
}
