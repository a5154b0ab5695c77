/*
 * Drives the shared Framework.instance() with three plugins: one expected on the class path (id
 * test.classpath), one jar in a folder named by subx.framework.pluginDirectories, and one jar
 * named by subx.framework.plugins. Each jar written here adds one test.point item and one Counter
 * plugin, so counts of three prove that each scope is read exactly once. The first test also fixes
 * the start and stop rules of the shared instance, and the second checks the static Extension
 * lookups against the same three plugins.
 */
package com.dornelix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The shared framework with a plugin on the class path, one in a plugins folder and a single jar.
 */
public class FrameworkStartTest {
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * Static because plugin.xml names Counter by class, so the framework makes the instances
     * itself; every Counter in every scope adds to these same totals.
     */
    static int starts, stops;

    public static class Counter extends IPlugin.Adapter {
        @Override
        public void start() {
            starts++;
        }

        @Override
        public void stop() {
            stops++;
        }

        @Override
        public String getId() {
            return "counter";
        }
    }

    /**
     * Builds a plugin jar whose Subx-Id and item id are both the given id; the item's class is
     * Counter, and Counter is also registered as the plugin so its start and stop get counted.
     */
    private static File plugin(File file, String id) throws Exception {
        return Plugins.jar(file, "Subx-Id: " + id + "\n", "plugin.xml", "<plugin><extension point=\"test.point\"><item id=\"" + id
                + "\" class=\"" + Counter.class.getName() + "\"/></extension><extension point=\"com.dornelix.framework.Plugin\"><plugin class=\""
                + Counter.class.getName() + "\"/></extension></plugin>");
    }

    @BeforeClass
    public static void plugins() throws Exception {
        File directory = folder.newFolder("plugins");
        plugin(new File(directory, "dir.jar"), "test.dir");
        // Both properties are set before any test calls start, so the shared framework sees the
        // folder and the single jar when it builds its scopes.
        System.setProperty("subx.framework.pluginDirectories", directory.getPath());
        System.setProperty("subx.framework.plugins", plugin(folder.newFile("single.jar"), "test.single").getPath());
    }

    @Test
    public void startsPluginsOfEveryScopeOnceAndStopsThem() {
        Framework framework = Framework.instance();
        // Stopping first discards any start made by another test, and the counters are reset after
        // that, so only starts made from here on are counted.
        framework.stop();
        starts = stops = 0;
        List<IPlugin> loaded = new ArrayList<>();
        framework.addListener((f, plugin) -> loaded.add(plugin));
        framework.start();
        // The second start is expected to do nothing: starts stays at 3 instead of 6.
        framework.start();
        assertEquals(3, starts);
        assertEquals(3, loaded.size());
        assertEquals("classpath", System.getProperty("test.runtime"));
        List<String> ids = new ArrayList<>();
        for (Extension extension : framework.getExtensions("test.point")) {
            ids.add(extension.getPluginId());
        }
        // The expected order is the class path, then the plugins folder, then the single jar.
        assertEquals(Arrays.asList("test.classpath", "test.dir", "test.single"), ids);
        framework.stop();
        assertEquals(3, stops);
        // A lookup on a stopped framework is expected to start it again, which runs each of the
        // three Counter plugins once more: 3 + 3 = 6.
        framework.getExtensions("test.point");
        assertEquals(6, starts);
    }

    @Test
    public void answersExtensionLookups() {
        // The namespace and name given apart are expected to find the same three extensions as
        // "test.point".
        assertEquals(3, Extension.getExtensions("test", "point").length);
        assertEquals(0, Extension.getExtensions("test.none").length);
        // Four item elements but only three instances are expected, so not every item element
        // yields an instance; the first instance is a Counter from the class-path plugin.
        assertEquals(4, Extension.getExtensionElements("test.point", "item").size());
        List<Object> instances = Extension.getExtensionInstances(Object.class, "test.point", "item");
        assertEquals(3, instances.size());
        assertEquals(Counter.class, instances.get(0).getClass());
        assertEquals("test.dir", Extension.getExtensionElement("test.point", "item", "id", "test.dir").getAttribute("id"));
        assertNull(Extension.getExtensionElement("test.point", "item", "id", "none"));
    }
}
