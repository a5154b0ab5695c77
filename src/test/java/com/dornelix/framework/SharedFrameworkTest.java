/*
 * Checks that a test extending FrameworkTest finds the shared Framework.instance() already
 * started, with the class-path module test.classpath available.
 */
package com.dornelix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.dornelix.framework.junit.FrameworkTest;

public class SharedFrameworkTest extends FrameworkTest {
    @Test
    public void findsSharedFrameworkStarted() {
        assertTrue(Framework.instance().isStarted());
        assertEquals("test.classpath", Framework.instance().getModule("test.classpath").getName());
    }
}
