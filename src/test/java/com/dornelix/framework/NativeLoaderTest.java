/*
 * Checks NativeLoader by compiling small shared libraries with gcc and loading them in child JVMs,
 * one for each mode, because a library that has been loaded cannot be unloaded in the same JVM.
 * The exit code of each child is the result: 0 when every load succeeds, and the JVM's 1 when an
 * uncaught UnsatisfiedLinkError ends main. The libraries sit on java.library.path, on the class
 * path, and on the class path under jni/<os>/<arch>.
 */
package com.dornelix.framework;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NativeLoaderTest {
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * Loads the libraries named by the arguments in a JVM of its own; "jni:" names go through
     * loadPlatformLibrary.
     */
    public static void main(String[] args) {
        // Runs in the child JVM; any load error goes uncaught and sets the exit code.
        for (String name : args) {
            if (name.startsWith("jni:")) {
                // Drops the four-character "jni:" prefix.
                NativeLoader.loadPlatformLibrary(name.substring(4));
            } else {
                NativeLoader.loadLibrary(name);
            }
        }
    }

    private static void library(File directory, String name) throws Exception {
        File source = folder.newFile(name + ".c");
        Files.write(source.toPath(), ("int " + name + "(void) { return 42; }\n").getBytes(StandardCharsets.UTF_8));
        directory.mkdirs();
        // mapLibraryName gives the platform's file name, for example libplain.so on Linux.
        String lib = new File(directory, System.mapLibraryName(name)).getPath();
        // Needs gcc on the path; a nonzero exit code fails the test before any load.
        assertEquals(0, new ProcessBuilder("gcc", "-shared", "-fPIC", "-o", lib, source.getPath()).inheritIO().start().waitFor());
    }

    /** @return the exit code of a JVM that loads the libraries in the mode */
    private static int load(String mode, String... names) throws Exception {
        File root = folder.getRoot();
        // The child gets the test class path plus the cp folder, the lib folder as
        // java.library.path, and the mode as a system property.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path") + File.pathSeparator + new File(root, "cp"),
                "-Djava.library.path=" + new File(root, "lib"), "-Dsubx.framework.nativeLoaderMode=" + mode,
                NativeLoaderTest.class.getName()));
        command.addAll(Arrays.asList(names));
        return new ProcessBuilder(command).inheritIO().start().waitFor();
    }

    @Test
    public void loadsFromLibraryPathThenFromClassPath() throws Exception {
        File root = folder.getRoot();
        library(new File(root, "lib"), "onpath");
        library(new File(root, "cp"), "plain");
        // Placed under jni/<os>/<arch> on the class path, where the platform load for "jni:plat"
        // is expected to look.
        library(new File(root, "cp/jni/" + NativeLoader.getOS() + "/" + NativeLoader.getArch()), "plat");
        assertEquals(0, load("LibraryPathOnly", "onpath"));
        // An unknown mode falls back to LibraryPathThenExtract.
        assertEquals(0, load("Unknown", "onpath", "plain", "jni:plat", "plain"));
        // With LibraryPathOnly the class path is not searched, so plain fails and the child exits
        // with 1. In the run above, loading plain a second time is expected to succeed.
        assertEquals(1, load("LibraryPathOnly", "plain"));
    }

    @Test(expected = UnsatisfiedLinkError.class)
    public void missingLibraryFails() {
        // Found on neither path in this JVM, so the error reaches the test.
        NativeLoader.loadLibrary("missing");
    }
}
