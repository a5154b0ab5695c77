/*
 * Checks that a logger takes its level from the level property of the nearest dotted prefix of its
 * class name, and that the unknown value "loud" on the class itself leaves warning off and error
 * on.
 */
package com.dornelix.framework;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LogTest {
    @Test
    public void takesLevelOfNearestDottedNameAndIgnoresInvalidOne() {
        System.setProperty("com.dornelix.level", "debug");
        assertTrue(Log.of(LogTest.class).isLoggable(Log.LogLevel.debug));
        System.setProperty("com.dornelix.framework.LogTest.level", "loud");
        Log log = Log.of(LogTest.class);
        assertFalse(log.isLoggable(Log.LogLevel.warning));
        assertTrue(log.isLoggable(Log.LogLevel.error));
    }
}
