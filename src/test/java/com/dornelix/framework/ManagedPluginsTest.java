/*
 * Applies a change log to the managed plugin folder, with os.name and user.home faked so that the
 * folder lies inside a temporary root. The folder holds a jar with a pending update, a jar left
 * out of the log and an update with no jar. Building the default scopes is expected to replace the
 * logged jar with its update, delete every other file and still offer the logged jar as a plugin
 * scope.
 */
package com.dornelix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dornelix.framework.internal.DefaultScopeProvider;
import com.dornelix.framework.internal.PluginScope;

/**
 * Managed plugins as on a Mac, whose data folder is under user.home.
 */
public class ManagedPluginsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static Path write(Path path, String text) throws Exception {
        return Files.write(path, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void updatesManagedPluginsFromChangeLog() throws Exception {
        String os = System.getProperty("os.name");
        String home = System.getProperty("user.home");
        // Both properties are JVM-wide, so the finally block restores them even when an assertion
        // fails.
        System.setProperty("os.name", "Mac OS X");
        System.setProperty("user.home", folder.getRoot().getPath());
        try {
            // Files are written into the returned path straight away, so the directory has to
            // exist after this call.
            Path directory = DefaultScopeProvider.getManagedPluginDirectory(true);
            Path kept = write(directory.resolve("kept.jar"), "old");
            write(directory.resolve("kept.jar.update"), "new");
            write(directory.resolve("removed.jar"), "old");
            write(directory.resolve("stray.jar.update"), "new");
            // The log lists only kept.jar. A second write while that log is still pending is
            // expected to throw.
            DefaultScopeProvider.writeChangeLog(Stream.of(kept));
            try {
                DefaultScopeProvider.writeChangeLog(Stream.of(kept));
                fail();
            } catch (RuntimeException e) {
            }
            // Getting the scopes is what processes the log here; the checks below then expect
            // kept.jar to hold the update's text and to be the only file left.
            assertTrue(new DefaultScopeProvider().getScopes().stream().anyMatch(
                    scope -> scope instanceof PluginScope && Arrays.toString(((PluginScope) scope).getJarURLs()).contains("kept.jar")));
            try (Stream<Path> files = Files.list(directory)) {
                assertEquals(Arrays.asList("kept.jar"), files.map(p -> p.getFileName().toString()).collect(Collectors.toList()));
            }
            assertEquals("new", new String(Files.readAllBytes(kept), StandardCharsets.UTF_8));
        } finally {
            System.setProperty("os.name", os);
            System.setProperty("user.home", home);
        }
    }
}
