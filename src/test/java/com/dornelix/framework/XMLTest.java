/*
 * Parses XML from strings and walks it by element names. It checks that navigate starts at the
 * root's own name, that getValue joins only the text and CDATA directly under an element, and that
 * an external entity in an inline DTD does not bring the referenced file's text into the document.
 */
package com.dornelix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMLTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static XML parse(String text) throws IOException {
        return XML.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void parsesAndNavigates() throws Exception {
        XML xml = parse("<plugin><extension point=\"a\"><item id=\"1\"/><item id=\"2\"/></extension><extension point=\"b\"/></plugin>");
        assertEquals("b", xml.getChildren("extension").get(1).getAttribute("point"));
        assertEquals("2", xml.navigate("plugin", "extension", "item").get(1).getAttribute("id"));
        // Navigation is expected to start by matching the root element, so a path that begins at
        // extension finds nothing.
        assertTrue(xml.navigate("extension", "item").isEmpty());
        // Text and CDATA are joined into "text", while the child's "no" is left out.
        assertEquals("text", parse("<item>te<![CDATA[xt]]><child>no</child></item>").getValue());
        // The root has only child elements and no direct text, so the value is null.
        assertEquals(null, xml.getValue());
    }

    @Test
    public void leavesExternalEntityUnread() throws Exception {
        File secret = folder.newFile("secret.txt");
        Files.write(secret.toPath(), "secret".getBytes(StandardCharsets.UTF_8));
        XML xml = parse("<!DOCTYPE plugin [<!ENTITY ext SYSTEM \"" + secret.toURI() + "\">]><plugin><a>&ext;</a></plugin>");
        // The file exists and holds "secret", so empty content shows that the entity was not read.
        assertEquals("", xml.getTextContent());
    }
}
