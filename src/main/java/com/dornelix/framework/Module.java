package com.dornelix.framework;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Manifest;

/**
 * Represents a single module loaded from a given manifest file.
 * 
 * Modules are manifest files which contain the Subx-Id attribute.
 *
 */
public class Module {
	private static final Log log = Log.of(Module.class);

	/**
	 * Load the Modules we can find scoped by the framework.
	 * 
	 * @param framework
	 *            the framework to use for scoped loading of modules
	 * @return list of modules
	 */
	static List<Module> getModules(Framework framework) {
		List<Module> modules = new ArrayList<>();
		for (URL url : framework.getResources("META-INF/MANIFEST.MF")) {
			try (InputStream is = url.openStream()) {
				Manifest manifest = new Manifest(is);
				// Only manifests that declare Subx-Id count as modules; other jars are skipped
				// without a message.
				if (manifest.getMainAttributes().getValue("Subx-Id") != null) {
					Module module = new Module(url, manifest);
					modules.add(module);
					log.debug("{0} loaded module: {1}", framework, module);
				}
			} catch (IOException e) {
				log.error("Problem loading module {0} : {1}", url, e);
			}
		}
		return modules;
	}

	/**
	 * Create a new module based on a manifest at the manifestURL.
	 * 
	 * @param manifestURL
	 *            the location of the manifest
	 * @param manifest
	 *            the loaded manifest for the module
	 * @throws IOException
	 *             if the module base URL cannot be formed
	 */
	private Module(URL manifestURL, Manifest manifest) throws IOException {
		// The manifest sits at META-INF/MANIFEST.MF, so ".." resolves to the module root.
		base = new URL(manifestURL, "..");
		this.manifest = manifest;
		id = getAttribute("Subx-Id");
		if (getAttribute("Subx-Version") != null) {
			version = Version.parse(getAttribute("Subx-Version"));
		} else {
			// A module with no Subx-Version still gets a version object, so getVersion never
			// returns null.
			version = Version.parse("0-UNKNOWN");
		}
	}

	/**
	 * The id of the module.
	 */
	private final String id;

	/**
	 * The version of the module.
	 * 
	 * @see #getVersion()
	 */
	private final Version version;

	/**
	 * Absolute URL to the root location of the module.
	 */
	private final URL base;

	/**
	 * The manifest file of the module.
	 */
	private final Manifest manifest;

	/**
	 * Get resource at the named path in the module.
	 * 
	 * @param name
	 *            the user, scoped path info for the resource
	 * @return stream open on the resource or null if not found
	 */
	public InputStream getResource(String name) {
		// A leading slash would make the path resolve from the host root, so it is removed to keep
		// it relative to the module.
		if (name.startsWith("/")) {
			name = name.substring(1);
		}
		try {
			return new URL(base, name).openStream();
		} catch (IOException e) {
			// Any failure to open the resource, including a missing file, is reported as null.
			return null;
		}
	}

	/**
	 * Get value for named attribute or null.
	 * 
	 * @param key
	 *            the attribute name
	 * @return null or the attribute value
	 */
	public String getAttribute(String key) {
		return manifest.getMainAttributes().getValue(key);
	}

	/**
	 * Return the URL of the module.
	 * 
	 * @return the URL of the module
	 */
	public URL getURL() {
		return this.base;
	}

	/**
	 * The module identifier for this module.
	 * 
	 * @return identifier
	 */
	public String getId() {
		return id;
	}

	/**
	 * The specified version of the module.
	 * 
	 * @return the version of the module
	 */
	public Version getVersion() {
		return version;
	}

	/**
	 * The name of the plugin or id if no name available.
	 * 
	 * @return the name of the module
	 */
	public String getName() {
		String name = getAttribute("Subx-Name");
		// Both an empty and a missing Subx-Name fall back to the id.
		if (name == null || name.length() == 0)
			name = id;
		return name;
	}

	/**
	 * The description of the plugin.
	 * 
	 * @return the description
	 */
	public String getDescription() {
		String description = getAttribute("Subx-Description");
		if (description == null)
			description = "";
		return description;
	}

	/**
	 * Return an easy bit of info about the module.
	 * 
	 * @return said info
	 */
	@Override
	public String toString() {
		return getId() + "-" + version + " @ " + base;
	}
}
