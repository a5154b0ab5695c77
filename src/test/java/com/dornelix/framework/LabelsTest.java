/*
 * Resolves element attributes that start with % through language bundles found in the i18n folder
 * and through the plugin's own plugin.properties, for a locale given by the subx.framework.locale
 * property. A single folder holds competing bundles: two versions of el, two jars that share the
 * Subx-Id messages, and two jars with no Subx-Id, so the tests can check that only the highest
 * version is read. Elements also load classes and resources from their own plugin jar. A message
 * delegate is static state that rewrites every looked-up message, so it is cleared after each
 * test.
 */
package com.dornelix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.Locale;
import java.util.Properties;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Element labels from plugin.properties and from language bundles in the i18n folder.
 */
public class LabelsTest {
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /** Its class file is copied into the plugin jar. */
    public static class Made {
    }

    @BeforeClass
    public static void languageBundles() throws Exception {
        File i18n = folder.newFolder("i18n");
        // The file names carry versions 1.9 and 1.10. Because versions compare number by number,
        // 10 is above 9, so 1.10 is expected to win and label reads "bundle", not "old".
        Plugins.jar(new File(i18n, "el-1.9.jar"), null, "test/el/plugin_fr.properties", "label=old\n");
        Plugins.jar(new File(i18n, "el-1.10.jar"), null, "test/el/plugin_fr.properties", "label=bundle\n");
        // Both jars claim the id messages; their manifest versions 2.0 and 1.0 decide which one is
        // kept.
        Plugins.jar(new File(i18n, "a.jar"), "Subx-Id: messages\nSubx-Version: 2.0\n", "messages.properties", "greeting=new\n");
        Plugins.jar(new File(i18n, "b.jar"), "Subx-Id: messages\nSubx-Version: 1.0\n", "messages.properties", "greeting=old\n");
        // These jars have no Subx-Id, yet getBundle is still expected to find them by the base
        // names de and it.
        Plugins.jar(new File(i18n, "de-1.0.jar"), "Created-By: test\n", "de.properties", "word=Wort\n");
        Plugins.jar(new File(i18n, "it-1.0.jar"), "Created-By: test\n", "it.properties", "word=parola\n");
        System.setProperty("subx.framework.i18nPath", i18n.getPath());
    }

    @After
    public void noDelegate() {
        // The delegate is static, so it is reset after each test to keep one test's rewriting out
        // of another test's strings.
        FrameworkResourceBundle.setMessageDelegate(null);
    }

    /**
     * Puts the locale into fresh properties and starts with them, then returns the same framework
     * so the call can be chained.
     */
    private static Framework start(Framework framework, String locale) {
        Properties properties = new Properties();
        properties.setProperty("subx.framework.locale", locale);
        framework.start(properties);
        return framework;
    }

    @Test
    public void resolvesElementLabelsAndUsesPluginScope() throws Exception {
        // The jar holds an item with translated, missing and empty attributes, the
        // plugin.properties texts, an icon resource and Made's class file, so everything the item
        // refers to lives in the plugin's own scope.
        Framework framework = start(Plugins.framework(Plugins.jar(folder.newFile("el.jar"), "Subx-Id: test.el\n", "plugin.xml",
                Plugins.xml("test.el", "<item label=\"%label\" title=\"%title\" missing=\"%missing\" empty=\"\" class=\""
                        + Made.class.getName() + "\" icon=\"icon.txt\"><child/><other/><child/></item>"),
                "plugin.properties", "label=properties\ntitle=Title\n", "icon.txt", "icon", Made.class)), "fr_CA");
        // "fr_CA" splits into language and country, giving Locale.CANADA_FRENCH; plain "fr" gives
        // Locale.FRENCH.
        assertEquals(Locale.CANADA_FRENCH, framework.getLocale());
        assertEquals(Locale.FRENCH, start(new Framework(Collections.emptyList()), "fr").getLocale());
        Element item = framework.getExtensionElements("test.el", "item").get(0);
        // The fr bundle overrides plugin.properties for label ("bundle" over "properties"), while
        // title exists only in plugin.properties.
        assertEquals("bundle", item.getAttribute("label"));
        assertEquals("Title", item.getAttribute("title"));
        // A key found nowhere comes back as the raw value wrapped in exclamation marks, and an
        // empty attribute reads as null.
        assertEquals("!%missing!", item.getAttribute("missing"));
        assertNull(item.getAttribute("empty"));
        FrameworkResourceBundle.setMessageDelegate((key, message) -> key + ":" + message);
        // With the delegate set, toString lists attributes by name, passes each translated value
        // through the delegate as key:message, prints the empty one as null and leaves the missing
        // key unchanged.
        assertEquals("<item class=\"" + Made.class.getName() + "\" empty=\"null\" icon=\"icon.txt\" label=\"label:bundle\""
                + " missing=\"!%missing!\" title=\"title:Title\">\n    <child/>\n    <other/>\n    <child/></item>", item.toString());
        assertEquals(2, item.getChildElements("child").length);
        Object made = item.createExecutableExtension("class");
        assertEquals(Made.class.getName(), made.getClass().getName());
        // Same name but a different Class object, which shows that Made was loaded from the plugin
        // jar and not from the test class path.
        assertNotSame(Made.class, made.getClass());
        // The icon path resolves inside the jar that declared the item.
        assertTrue(item.getResourceAttribute("icon").toString().endsWith("el.jar!/icon.txt"));
    }

    @Test
    public void keepsHighestVersionOfEachLanguageBundle() {
        // Of the two messages jars, version 2.0 wins and gives "new".
        assertEquals("new", FrameworkResourceBundle.getBundle("messages").getString("greeting"));
        // The delegate also rewrites getString results from framework bundles, here turning them
        // to upper case.
        FrameworkResourceBundle.setMessageDelegate((key, message) -> message.toUpperCase());
        assertEquals("NEW", FrameworkResourceBundle.getBundle("messages").getString("greeting"));
        assertEquals("WORT", FrameworkResourceBundle.getBundle("de").getString("word"));
        assertEquals("PAROLA", FrameworkResourceBundle.getBundle("it").getString("word"));
    }
}
