/*
 * Builds frameworks directly from plugin jars to check two things. First, only manifests with a
 * Subx-Id become modules, with defaults for the other fields and resource lookup through the
 * module. Second, resources with the same name are returned lowest priority first, so that when
 * runtime.properties files are applied in that order the last one read wins.
 */
package com.dornelix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Modules and priorities of the scopes given to a framework.
 */
public class ScopesTest {
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * Only the first line is read; each test file holds a single line.
     */
    private static String read(InputStream stream) {
        try (Scanner scanner = new Scanner(stream)) {
            return scanner.nextLine();
        }
    }

    @Test
    public void readsModulesOfManifestsWithSubxId() throws Exception {
        // c.jar has only a name and no Subx-Id, so two modules are expected. b.jar gets its id as
        // its name, an empty description and version 0-UNKNOWN.
        Framework framework = Plugins.framework(
                Plugins.jar(folder.newFile("a.jar"), "Subx-Id: test.a\nSubx-Name: A\nSubx-Description: First\nSubx-Version: 1.2\n",
                        "doc/read.txt", "read"),
                Plugins.jar(folder.newFile("b.jar"), "Subx-Id: test.b\n"), Plugins.jar(folder.newFile("c.jar"), "Subx-Name: C\n"));
        framework.start(new Properties());
        assertEquals(2, framework.getModules().size());
        Module a = framework.getModule("test.a");
        assertEquals(Arrays.asList("A", "First", "1.2"), Arrays.asList(a.getName(), a.getDescription(), a.getVersion().toString()));
        Module b = framework.getModule("test.b");
        assertEquals(Arrays.asList("test.b", "", "0-UNKNOWN"), Arrays.asList(b.getName(), b.getDescription(), b.getVersion().toString()));
        assertNull(framework.getModule("test.c"));
        assertEquals("read", read(a.getResource("doc/read.txt")));
        // A leading slash is expected to find the same resource.
        assertEquals("read", read(a.getResource("/doc/read.txt")));
        assertNull(a.getResource("doc/missing.txt"));
    }

    /**
     * Writes a jar with an empty manifest whose runtime.properties sets test.priority to the jar's
     * name, plus an optional META-INF/subx.priority.
     */
    private static File runtime(String name, String priority) throws Exception {
        File jar = folder.newFile(name + ".jar");
        String properties = "test.priority=" + name;
        return priority == null ? Plugins.jar(jar, "", "runtime.properties", properties)
                : Plugins.jar(jar, "", "runtime.properties", properties, "META-INF/subx.priority", priority);
    }

    @Test
    public void readsLowerPrioritiesFirstSoTheLaterWins() throws Exception {
        // The priorities are none, "2\n", "high", " 1" and none.
        Framework framework = Plugins.framework(runtime("none", null), runtime("two", "2\n"), runtime("bad", "high"),
                runtime("one", " 1"), runtime("last", null));
        List<String> order = new ArrayList<>();
        for (URL url : framework.getResources("runtime.properties")) {
            order.add(read(url.openStream()));
        }
        // Whitespace around a number is expected to be ignored, so " 1" sorts first and "2\n"
        // second. The jars with no or unreadable priority follow in the order they were given.
        assertEquals(Arrays.asList("test.priority=one", "test.priority=two", "test.priority=none", "test.priority=bad",
                "test.priority=last"), order);
        framework.start(new Properties());
        // Start applies every runtime.properties in that order, so the last one read sets "last".
        assertEquals("last", System.getProperty("test.priority"));
    }
}
