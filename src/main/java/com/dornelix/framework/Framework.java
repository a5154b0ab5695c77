package com.dornelix.framework;

import com.dornelix.framework.internal.LocaleUtil;
import com.dornelix.framework.internal.PropertiesUtilities;
import com.dornelix.framework.internal.Resource;
import com.dornelix.framework.internal.ResourceFinder;
import com.dornelix.framework.scope.IScope;

import java.io.InputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.function.Function;
import java.util.jar.Manifest;

/**
 * The plugin framework.
 *
 */
public class Framework {
    /**
     * Listener interface for listening to framework plugin load events.
     *
     * @see Framework#addListener(Framework.Listener)
     * @see Framework#removeListener(Framework.Listener)
     */
    public interface Listener {
        /**
         * Notification that the plugin has been fully loaded and warmed for framework.
         * 
         * @param framework the framework
         * @param plugin the plugin loaded
         */
        public void pluginLoaded(Framework framework, IPlugin plugin);
    }

    private final static Log log = Log.of(Framework.class);

    /**
     * A single shared instance built on the default resource finder; the public constructor makes
     * separate instances with their own scopes.
     */
    private static final Framework instance = new Framework(ResourceFinder.createDefaultResourceFinder());

    public static Framework instance() {
        return instance;
    }

    /**
     * Finder for resources in the framework's scopes.
     */
    private final ResourceFinder finder;

    /**
     * Has the framework been started and running?
     */
    private boolean started;

    /**
     * The locale in use by the framework.
     */
    private Locale locale;

    /**
     * The modules we found.
     */
    private List<Module> modules;

    /**
     * The set of activated plugins.
     */
    private List<IPlugin> activated = new ArrayList<>();

    /**
     * The listeners on the framework.
     */
    private List<Listener> listeners = new ArrayList<>();

    /**
     * The mapping from extension points to extensions.
     */
    private Map<String, Extension[]> extensions = new HashMap<>();

    /**
     * Create a new framework relative to the given scopes.
     * 
     * @param scopes the scopes available
     */
    public Framework(List<? extends IScope> scopes) {
        this(new ResourceFinder(scopes));
    }

    /**
     * Create a new framework based on the given resource finder.
     * 
     * @param finder the resource finder
     */
    private Framework(ResourceFinder finder) {
        this.finder = finder;
    }

    /**
     * Get the locale in use by the framework.
     * 
     * @return the locale
     */
    public Locale getLocale() {
        return locale;
    }

    /**
     * Start the framework with the system properties.
     */
    public synchronized void start() {
        // Reading and writing system properties can need privileges, so the start runs inside a
        // privileged block.
        AccessController.doPrivileged(new PrivilegedAction<Void>() {
            @Override
            public Void run() {
                start(System.getProperties());
                return null;
            }
        });
    }

    /**
     * Start the plugin system. If the plugin system has already been started a
     * warning is printed. Iterates over the set of modules in the system
     * collecting up the extensions and then warms up the activation headers.
     * <p>
     * Extensions are read from plugin.xml resources. Labels are loaded from a
     * corresponding plugin.properties file.
     * 
     * @param properties to start the system with
     */
    public synchronized void start(Properties properties) {
        // A second start only logs a warning with a stack trace, so the caller can be traced, and
        // changes nothing.
        if (started) {
            log.warn("Framework being started more than once!", new RuntimeException("Framework being started again!"));
            return;
        }
        locale = Locale.getDefault();
        String subxLocale = properties.getProperty("subx.framework.locale");
        if (subxLocale != null) {
            locale = LocaleUtil.parseLocaleString(subxLocale);
        }
        modules = Module.getModules(this);
        // Properties from every runtime.properties found are merged into the system properties;
        // when keys repeat, the file read later wins.
        Properties systemProperties = System.getProperties();
        for (Resource resource : finder.getResources("runtime.properties")) {
            URL url = resource.getUrl();
            Properties props = PropertiesUtilities.loadProperties(url);
            systemProperties.putAll(props);
        }
        System.setProperties(systemProperties);
        Map<String, List<Extension>> pointExtensions = new HashMap<>();
        log.debug("Loading extensions...");
        for (Resource resource : finder.getResources("plugin.xml")) {
            try {
                URL url = resource.getUrl();
                log.debug("Loading plugins from: {0}", url);
                try (InputStream openStream = url.openStream()) {
                    XML document = XML.parse(openStream);
                    String id = null;
                    // The manifest is expected beside plugin.xml, so ".../plugin.xml" becomes
                    // ".../META-INF/MANIFEST.MF".
                    URL manifestURL = new URL(
                            url.toString().substring(0, url.toString().length() - "plugin.xml".length()) + "META-INF/MANIFEST.MF");
                    try (InputStream manifestStream = manifestURL.openStream()) {
                        Manifest mf = new Manifest(manifestStream);
                        id = mf.getMainAttributes().getValue("Subx-Id");
                    } catch (Exception e) {
                        log.warn("While loading manifest at {0}", manifestURL, e);
                    }
                    // The Subx-Id in the manifest takes precedence; the id attribute of plugin.xml
                    // is only a fallback.
                    if (id == null) {
                        id = document.getAttribute("id");
                    }
                    if (id == null) {
                        log.warn("No id found in plugin manifest: {0}", manifestURL);
                    }
                    Properties pluginProperties = PropertiesUtilities.loadProperties(
                                new URL(url.toString().substring(0, url.toString().length() - "xml".length()) + "properties"));
                    FrameworkResourceBundle bundle = null;
                    if (id != null) {
                        try {
                            // The locale bundle is looked up as "<id>.plugin"; a missing bundle is
                            // not an error and falls back to plugin.properties.
                            bundle = FrameworkResourceBundle.getBundle(id + ".plugin", getLocale(), ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES));
                        } catch (MissingResourceException e) {
                            bundle = null;
                        }
                    }
                    final FrameworkResourceBundle localeBundle = bundle;
                    // Labels are looked up in the locale bundle first, then in plugin.properties;
                    // only values from plugin.properties pass through the message delegate here,
                    // because the bundle's getString already applies it.
                    Function<String, String> localeLabels = new Function<String, String>() {
                        @Override
                        public String apply(String input) {
                            String result = null;
                            if (localeBundle != null) {
                                try {
                                    result = localeBundle.getString(input);
                                } catch (MissingResourceException e) {
                                    result = null;
                                }
                            }
                            if (result == null && pluginProperties != null) {
                                result = pluginProperties.getProperty(input);
                                if (result != null && FrameworkResourceBundle.getMessageDelegate() != null) {
                                    return FrameworkResourceBundle.getMessageDelegate().translateString(input, result);
                                }
                            }
                            return result;
                        }
                    };
                    for (XML child : document.getChildren("extension")) {
                        String point = child.getAttribute("point");
                        // Extensions are grouped by the full point name, keeping the order in
                        // which plugin.xml resources and their extension children were read.
                        List<Extension> list = pointExtensions.get(point);
                        if (list == null) {
                            list = new ArrayList<>();
                            pointExtensions.put(point, list);
                        }
                        list.add(new Extension(id, point, Element.wrap(child.getChildren(), localeLabels, resource.getScope())));
                        log.debug("Extension {0} added to {1}", id, point);
                    }
                } catch (Exception e) {
                    log.error("While loading: {0} - {1}", url, e);
                }
            } catch (Exception ex) {
                log.error("Error loading plugin.xmls", ex);
            }
        }
        for (Map.Entry<String, List<Extension>> entry : pointExtensions.entrySet()) {
            extensions.put(entry.getKey(), entry.getValue().toArray(new Extension[entry.getValue().size()]));
        }
        // Started is set before the plugins are activated, because getExtensions below would
        // otherwise start the framework again.
        started = true;
        for (Extension extension : getExtensions("com.dornelix.framework.Plugin")) {
            for (Element element : extension.getElements()) {
                try {
                    IPlugin p = (IPlugin) element.createExecutableExtension("class");
                    p.start();
                    log.debug("Warmed up plugin: {0}", p.getClass());
                    activated.add(p);
                    // The listener list is copied, so a listener may add or remove listeners
                    // during the callback.
                    for (Listener listener : new ArrayList<>(listeners)) {
                        listener.pluginLoaded(this, p);
                    }
                } catch (Throwable t) {
                    log.error("While activating plugin: {0} - {1}", element.getAttribute("class"), t);
                }
            }
        }
        log.debug("Warmed up {0} plugins.", activated.size());
    }

    /**
     * Has the framework been started?
     * 
     * @return true if yes
     */
    public boolean isStarted() {
        return started;
    }

    /**
     * Return the set of modules the framework found in {@link #getScopes()}.
     * 
     * @return the list of modules
     */
    public List<Module> getModules() {
        return modules;
    }

    /**
     * Return the module with the given id or null if none found.
     * 
     * @param identifier of the module
     * @return the module or null
     */
    public Module getModule(String identifier) {
        // Throws NullPointerException if the framework has never been started, because modules is
        // only set by start.
        for (Module module : modules) {
            if (module.getId().equals(identifier)) {
                return module;
            }
        }
        return null;
    }

    /**
     * Shortcut to find the resources in the set of scopes available to the
     * framework.
     * 
     * @param name the name of the resource to find
     * @return the list of URL for the named resources
     */
    public List<URL> getResources(String name) {
        return finder.getResourceURLs(name);
    }

    /**
     * Stop the framework, de-activating all plugins which had been loaded and removing any reference we have to extensions.
     */
    public synchronized void stop() {
        // The framework can be started again after stop; the next getExtensions call starts it
        // once more.
        started = false;
        for (IPlugin p : activated) {
            try {
                p.stop();
                log.debug("Cooled off plugin: {0}", p.getClass());
            } catch (Exception e) {
                log.error("While deactivating plugin: {0} - {1}", p.getClass(), e);
            }
        }
        activated.clear();
        extensions.clear();
    }

    /**
     * Add a new listener of the plugin system.
     * 
     * @param listener the listener to add
     */
    public synchronized void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * Remove a listener from the plugin system.
     * 
     * @param listener the listener to remove
     */
    public synchronized void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private final static Extension[] cEmptyExtensions = new Extension[0];

    /**
     * Convenience method where fullExtensionPointName is ns + "." + name.
     * 
     * @param namespace the namespace of the extension point
     * @param extensionPoint the name of the extension point itself
     * @return the array of extensions
     */
    public Extension[] getExtensions(String namespace, String extensionPoint) {
        return getExtensions(namespace + "." + extensionPoint);
    }

    /**
     * Get the extensions for the named extension point.
     * 
     * @param point the name of the extension point to search
     * @return the array of extensions (empty if none found)
     */
    public synchronized Extension[] getExtensions(String point) {
        // Any lookup on a stopped or never-started framework starts it first with the system
        // properties.
        if (!started) {
            log.info("Auto starting s u b x framework...");
            start();
        }
        Extension[] result = extensions.get(point);
        if (result == null) {
            // A shared empty array is returned for an unknown point, never null.
            result = cEmptyExtensions;
        }
        return result;
    }

    /**
     * Find all elements for an extension with the elements name under the specified extension point.
     * 
     * @param extensionPointName the extension point to search
     * @param elementName the element name to find
     * @return the set of matching elements
     */
    public List<Element> getExtensionElements(String extensionPointName, String elementName) {
        List<Element> elements = new ArrayList<>();
        for (Extension extension : getExtensions(extensionPointName)) {
            for (Element element : extension.getElements()) {
                if (element.getName().equals(elementName)) {
                    elements.add(element);
                }
            }
        }
        return elements;
    }

    /**
     * Create instances for all elements with the elements name under the specified extension point.
     * 
     * @param <T> the type of the instances wanted
     * @param clazz the class of the instances wanted
     * @param extensionPointName the extension point to search
     * @param elementName the element name to find
     * @return the instances created for the matching elements
     */
    public <T> List<T> getExtensionInstances(Class<? extends T> clazz, String extensionPointName, String elementName) {
        List<T> elements = new ArrayList<>();
        for (Extension extension : getExtensions(extensionPointName)) {
            for (Element element : extension.getElements()) {
                if (element.getName().equals(elementName)) {
                    try {
                        // The cast is unchecked; an instance of the wrong type fails later at the
                        // caller, not here.
                        elements.add((T) element.createExecutableExtension("class"));
                    } catch (Exception e) {
                        log.error("While loading instance of {0} - {1} : {2}", extensionPointName, element, e);
                    }
                }
            }
        }
        return elements;
    }

    /**
     * Search for elements matching the given criteria.
     * 
     * @param extensionPointName The name of the extension point to search.
     * @param elementName The name of the specific element type to match.
     * @param elementAttributeName The attribute key to compare.
     * @param elementAttributeValue The attribute value to compare.
     * @return The data extension that matches the given criteria, or null if
     *         no extension was found.
     */
    public Element getExtensionElement(String extensionPointName, String elementName, String elementAttributeName,
            String elementAttributeValue) {
        for (Extension extension : getExtensions(extensionPointName)) {
            for (Element element : extension.getElements()) {
                if (element.getName().equals(elementName)) {
                    // The wanted value is the receiver of equals, so an element without the
                    // attribute (null) simply does not match; a null wanted value throws instead.
                    if (elementAttributeValue.equals(element.getAttribute(elementAttributeName))) {
                        return element;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + System.identityHashCode(this);
    }

    /**
     * The scopes in use by the framework.
     * 
     * @return list of scopes
     */
    public List<IScope> getScopes() {
        return finder.getScopes();
    }
}
