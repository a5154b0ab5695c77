/*
 * Checks Version ordering and parsing.
 */
package com.dornelix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class VersionTest {
    @Test
    public void comparesNumberByNumberThenQualifier() {
        assertTrue(Version.parse("1.10").compareTo(Version.parse("1.9")) > 0);
        // The missing second number counts as 0.
        assertEquals(0, Version.parse("1.0").compareTo(Version.parse("1")));
        assertTrue(Version.parse("1.2").compareTo(Version.parse("1.2-beta")) > 0);
        assertTrue(Version.parse("1.2-beta").compareTo(Version.parse("1.2-alpha")) > 0);
        // The first numbers are equal (0 and 0); then 0 meets 1, so the qualifier is never
        // compared.
        assertTrue(Version.parse("0-UNKNOWN").compareTo(Version.parse("0.1")) < 0);
    }

    @Test
    public void rejectsTextThatIsNoVersion() {
        // "1..2" has an empty part, and "" splits into one empty part; Integer.parseInt rejects
        // both, just as it rejects "CA" and "beta".
        for (String text : new String[] { "CA", "beta", "1..2", "" }) {
            try {
                Version.parse(text);
                fail(text);
            } catch (IllegalArgumentException e) {
            }
        }
    }
}
