package com.dornelix.framework;

import com.dornelix.framework.scope.IScope;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Simple wrapper for an extension element from a manifest.
 * 
 */
public class Element {
    private static Log log = Log.of(Element.class);

    /**
     * Wrap an array of XML as elements.
     * 
     * @param all the elements to wrap
     * @param labels a function to resolve labels to user visible values
     * @param scope the scope used to load classes and resources
     * @return the wrapped elements
     */
    public static Element[] wrap(Iterable<XML> all, Function<String, String> labels, IScope scope) {
        List<Element> els = new ArrayList<>();
        for (XML e : all) {
            els.add(new Element(e, labels, scope));
        }
        return els.toArray(new Element[els.size()]);
    }

    /**
     * The elements scope.
     */
    private final IScope scope;

    /**
     * A function to resolve labels of our elements into user facing values
     */
    private final Function<String, String> labels;

    /**
     * The underlying element.
     */
    private final XML element;

    /**
     * Create a new wrapped element.
     * 
     * @param element the element to wrap
     * @param labels the labels function used to resolve names
     * @param scope the scope used to load classes and resources
     */
    protected Element(XML element, Function<String, String> labels, IScope scope) {
        this.scope = scope;
        this.element = element;
        this.labels = labels;
    }

    /**
     * Get the element's name.
     *
     * @return The element's name.
     */
    public String getName() {
        return element.getTag();
    }

    /**
     * Return the value of the specified attribute.
     * <p>
     * This method returns label replacement in the case a property of the
     * attribute starts with '%'. Unresolved labels are returned wrapped in '!'.
     * </p>
     *
     * @param name the name of the attribute
     * @return the value of the attribute, or null if it is empty
     */
    public String getAttribute(String name) {
        String value = element.getAttribute(name);
        // A missing attribute is not told apart from an empty one: both come back as null.
        if (value.length() == 0) {
            return null;
        } else if (value.startsWith("%")) {
            String translation = labels.apply(value.substring(1));
            if (translation != null) {
                value = translation;
            } else {
                // An unresolved label keeps its '%', so "%title" with no translation comes back as
                // "!%title!", which stays visible in the UI rather than failing.
                value = "!" + value + "!";
            }
        }
        return value;
    }

    /**
     * Return the names of the attributes.
     *
     * @return the names of the attributes
     */
    public String[] getAttributeNames() {
        return element.getAttributes().toArray(new String[] {});
    }

    /**
     * Return the child elements.
     *
     * @return the child elements
     */
    public Element[] getChildElements() {
        // Children are wrapped again on every call, so each call returns new Element objects that
        // share this element's labels and scope.
        return wrap(element.getChildren(), labels, scope);
    }

    /**
     * Return the child elements with the given name.
     *
     * @param name the wanted name
     * @return the list of child elements with the given name
     */
    public Element[] getChildElements(String name) {
        return wrap(element.getChildren(name), labels, scope);
    }

    /**
     * Create an instance of the class named by the given attribute using its
     * no-argument constructor.
     *
     * @param propertyName the name of the attribute
     * @return the executable extension
     * @throws InvocationTargetException if an exception occurs during creation
     */
    public Object createExecutableExtension(String propertyName) throws InvocationTargetException {
        try {
            // Only a public no-argument constructor is used; a class without one fails with
            // NoSuchMethodException.
            return getClassAttribute(propertyName).getConstructor().newInstance();
        } catch (IllegalAccessException | IllegalArgumentException | InstantiationException | NoSuchMethodException | SecurityException
                | ClassNotFoundException e) {
            // Every reflective and loading failure is folded into InvocationTargetException so
            // callers handle a single checked type.
            throw new InvocationTargetException(e);
        }
    }

    /**
     * Load the class for the property with the given name.
     * 
     * @param attribute the attribute holding the class name
     * @return class for the named attribute
     * @throws ClassNotFoundException if the class cannot be loaded
     */
    public Class<?> getClassAttribute(String attribute) throws ClassNotFoundException {
        try {
            // The class name goes through getAttribute, so a '%' label in a class attribute is
            // translated before loading.
            return scope.loadClass(getAttribute(attribute));
        } catch (ClassNotFoundException ex) {
            // The failure is logged here and then rethrown, so callers that also log will report
            // it twice.
            log.error("Could not load class {0} : {1}", getAttribute(attribute), ex);
            throw ex;
        }
    }

    /**
     * Get URL for the property with the given name.
     * 
     * @param attribute the attribute holding the URL
     * @return a URL
     */
    public URL getResourceAttribute(String attribute) {
        // The path is read through getAttribute, so an empty attribute passes null on to the
        // scope.
        return getResource(getAttribute(attribute));
    }

    /**
     * Get URL for the resource with the given path.
     * 
     * @param resourceName the resouce path
     * @return a URL
     */
    public URL getResource(String resourceName) {
        return scope.getResource(resourceName);
    }

    /**
     * Return the namespace identifier of this element.
     *
     * @return null always.
     */
    public String getNamespaceIdentifier() {
        return null;
    }

    /**
     * Return the value of this element.
     *
     * @return the value of this element
     */
    public String getValue() {
        return element.getValue();
    }

    /**
     * Convenience method for Element to return it's contained character data.
     *
     * @return The concatenated text between the opening and closing tags which
     *         is not marked up.
     * @see #getValue()
     */
    public String getTextContent() {
        return element.getTextContent();
    }

    /**
     * Return a string representation of the receiver of the following form:
     * <p>
     * <code> &lt;<em>name</em> ( <em>attribute-name=&quot;attribute-value&quot;</em> )* /&gt; 
     * or
     * &lt;<em>name</em> ( <em>attribute-name=&quot;attribute-value&quot;</em> )* &gt; ( <em>child-element.toString()</em> )* &lt;/<em>name</em>&gt;</code>
     * <p>
     *
     * @return a string representation of the receiver
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("<");
        builder.append(getName());
        for (String attribute : getAttributeNames()) {
            builder.append(" ");
            builder.append(attribute);
            builder.append("=\"");
            // Values are written as resolved labels and are not XML-escaped, so the output is for
            // reading, not for parsing back.
            builder.append(getAttribute(attribute));
            builder.append("\"");
        }
        Element[] kids = getChildElements();
        if (kids.length == 0) {
            builder.append("/>");
        } else {
            builder.append(">");
            for (Element kid : kids) {
                // Each child is put on a new line with a fixed indent; the indent does not grow
                // with depth.
                builder.append("\n    ");
                builder.append(kid.toString());
            }
            builder.append("</");
            builder.append(getName());
            builder.append(">");
        }
        return builder.toString();
    }
}
