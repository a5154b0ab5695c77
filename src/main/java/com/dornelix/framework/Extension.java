package com.dornelix.framework;

import java.util.List;

/**
 * An extension for an extension point..
 * 
 */
public class Extension {

    /**
     * Get all the extensions for the given extension point.
     * 
     * @param namespace the namespace of the extension point
     * @param extensionPoint the name of the extension point
     * @return the extensions for the given extension point
     */
    public static Extension[] getExtensions(String namespace, String extensionPoint) {
        // Every static lookup below goes through the shared framework instance, which starts
        // itself on first use.
        return Framework.instance().getExtensions(namespace, extensionPoint);
    }

    /**
     * Get all extensions for the named extension point.
     * 
     * @param extensionPointName the name of the extension point
     * @return the set of extension
     */
    public static Extension[] getExtensions(String extensionPointName) {
        return Framework.instance().getExtensions(extensionPointName);
    }

    /**
     * Return all elements of an extension point with the given name.
     * 
     * @param extensionPointName the name of the extension point
     * @param elementName the name of the element to return
     * @return list of matching elements
     */
    public static List<Element> getExtensionElements(String extensionPointName, String elementName) {
        return Framework.instance().getExtensionElements(extensionPointName, elementName);
    }

    /**
     * Return all instances for elements of an extension point with the given name.
     * 
     * @param <T> the type of the instances wanted
     * @param clazz the class of the instances wanted
     * @param extensionPointName the name of the extension point
     * @param elementName the name of the element to return
     * @return list of matching elements
     */
    public static <T> List<T> getExtensionInstances(Class<? extends T> clazz, String extensionPointName, String elementName) {
        return Framework.instance().getExtensionInstances(clazz, extensionPointName, elementName);
    }

    /**
     * Find an element matching the given name, attribute and attribute value.
     * 
     * @param extensionPointName name of an extension point
     * @param elementName the element name to look for
     * @param elementAttributeName the name of the attribute to find
     * @param elementAttributeValue the value of the attributes to match
     * @return the matching element or null
     */
    public static Element getExtensionElement(String extensionPointName, String elementName, String elementAttributeName,
            String elementAttributeValue) {
        return Framework.instance().getExtensionElement(extensionPointName, elementName, elementAttributeName, elementAttributeValue);
    }

    /**
     * The id of the plugin we came from.
     */
    private final String plugin;
    /**
     * The name of the extension point we are listening to (ns.point).
     */
    private final String point;
    /**
     * The elements of the extension.
     */
    private final Element[] elements;

    /**
     * Package-private so that only the framework builds extensions while reading plugin.xml files.
     */
    Extension(String plugin, String point, Element[] elements) {
        this.plugin = plugin;
        this.point = point;
        this.elements = elements;
    }

    /**
     * Return the plugin id for the extension.
     * 
     * @return the id of the plugin
     */
    public String getPluginId() {
        return plugin;
    }

    /**
     * Return the extension point.
     * 
     * @return the name of the extension point
     */
    public String getExtensionPoint() {
        return point;
    }

    /**
     * Return the elements of the extension.
     * 
     * @return the elements of the extension
     */
    public Element[] getElements() {
        // Returns the backing array itself, so a change made by a caller is seen by every later
        // lookup.
        return this.elements;
    }

    @Override
    public String toString() {
        // The plugin id may be null when no id was found for the declaring plugin.
        return "Extension of: " + point + " declared in: " + plugin;
    }
}
