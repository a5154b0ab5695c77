/*
 * JUnit setup whose @BeforeClass hook starts the shared Framework instance unless it is already
 * running.
 */
package com.dornelix.framework.junit;

import com.dornelix.framework.Framework;

import org.junit.BeforeClass;

public class FrameworkTest {

    @BeforeClass
    public static void startFramework() {
        if ( ! Framework.instance().isStarted())
            Framework.instance().start();
    }

}
