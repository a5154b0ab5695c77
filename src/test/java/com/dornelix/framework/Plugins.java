package com.dornelix.framework;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import com.dornelix.framework.internal.PluginScope;

/**
 * Test helper that writes plugin jars.
 */
class Plugins {
    /**
     * Write a jar.
     *
     * @param file the jar to write
     * @param manifest the manifest's main attributes as "Name: value" lines, or null for none
     * @param entries name and text pairs, or a class whose class file the jar holds
     * @return the jar
     */
    static File jar(File file, String manifest, Object... entries) throws IOException, URISyntaxException {
        // Opened outside the try, but closing the JarOutputStream closes it too.
        FileOutputStream stream = new FileOutputStream(file);
        // Null writes a jar with no manifest at all; an empty string gives a manifest with only
        // Manifest-Version.
        try (JarOutputStream out = manifest == null ? new JarOutputStream(stream) : new JarOutputStream(stream,
                new Manifest(new ByteArrayInputStream(("Manifest-Version: 1.0\n" + manifest).getBytes(StandardCharsets.UTF_8))))) {
            for (int ct = 0; ct < entries.length; ct++) {
                if (entries[ct] instanceof Class) {
                    String name = ((Class<?>) entries[ct]).getName().replace('.', '/') + ".class";
                    out.putNextEntry(new JarEntry(name));
                    // The class file is read through a file URI, so this works only while test
                    // classes are in a folder, not a jar.
                    out.write(Files.readAllBytes(Paths.get(Plugins.class.getClassLoader().getResource(name).toURI())));
                } else {
                    out.putNextEntry(new JarEntry((String) entries[ct]));
                    // ++ct takes the text paired with the name; an odd number of strings runs past
                    // the array.
                    out.write(((String) entries[++ct]).getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        return file;
    }

    /**
     * @return a framework with a plugin scope for each jar
     */
    static Framework framework(File... jars) throws IOException {
        List<PluginScope> scopes = new ArrayList<>();
        for (File jar : jars) {
            // One scope per jar, in the order given.
            scopes.add(new PluginScope(Stream.of(jar.toPath())));
        }
        return new Framework(scopes);
    }

    /**
     * @return a plugin.xml with one extension of the point holding the elements
     */
    static String xml(String point, String elements) {
        return "<plugin><extension point=\"" + point + "\">" + elements + "</extension></plugin>";
    }
}
