/*
 * Checks that Launcher.run starts the plugins of the jar named by subx.framework.plugins, runs the
 * application whose id matches the first argument with the remaining arguments, and then stops the
 * plugins. An unknown id is expected to fail with a LaunchException that wraps the cause.
 */
package com.dornelix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LauncherTest {
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * Shared by App and Plugin, which the framework creates from plugin.xml, so the list records
     * the order of the framework's calls.
     */
    static final List<String> calls = new ArrayList<>();

    public static class App implements IApplication {
        @Override
        public void run(List<String> arguments) {
            calls.add("run " + arguments);
        }
    }

    public static class Plugin extends IPlugin.Adapter {
        @Override
        public void start() {
            calls.add("start");
        }

        @Override
        public void stop() {
            calls.add("stop");
        }

        @Override
        public String getId() {
            return "test.app";
        }
    }

    @Test
    public void runsApplicationOfPluginJarThenStopsItsPlugins() throws Exception {
        System.setProperty("subx.framework.plugins", Plugins.jar(folder.newFile("app.jar"), "Subx-Id: test.app\n", "plugin.xml",
                "<plugin><extension point=\"com.dornelix.framework.Application\"><application id=\"test.app\" class=\""
                        + App.class.getName() + "\"/></extension><extension point=\"com.dornelix.framework.Plugin\"><plugin class=\""
                        + Plugin.class.getName() + "\"/></extension></plugin>").getPath());
        Launcher.run("test.app", "a", "b");
        // The plugin starts before the application runs and stops after it returns, and only "a"
        // and "b" reach run.
        assertEquals(Arrays.asList("start", "run [a, b]", "stop"), calls);
        try {
            Launcher.run("unknown");
            fail();
        } catch (Launcher.LaunchException e) {
            // The lookup failure is the wrapped cause, and its message names the id that was asked
            // for.
            assertEquals("No application with id: unknown", e.getCause().getMessage());
        }
    }
}
