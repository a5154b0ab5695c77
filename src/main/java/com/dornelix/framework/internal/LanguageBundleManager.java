/*
 * Builds a class loader for the language bundle jars in the i18n directory, a relative path set by
 * subx.framework.i18nPath. getURLs gets an id and a version for each jar from its manifest or its
 * file name, and keeps only the highest version for each id. The loader is a URLClassLoader over
 * those jars, with this class's loader as parent, or this class's loader alone when no jars are
 * found.
 */
package com.dornelix.framework.internal;

import com.dornelix.framework.Log;
import com.dornelix.framework.Version;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

public class LanguageBundleManager {
	private static final String I18N_PATH = System.getProperty(
			"subx.framework.i18nPath", "i18n");
	private static ClassLoader loader;

	public static ClassLoader getClassLoaderForLanguageBundle() {
		// The loader is built once and cached, so jars added after the first call are never seen.
		if (loader == null) {
			URL[] urls = getURLs();
			if (urls.length > 0) {
				// A URLClassLoader asks its parent first, so classes and resources on the
				// application class path win over those in the bundle jars.
				loader = new URLClassLoader(urls, LanguageBundleManager.class
						.getClassLoader());
			} else {
				loader = LanguageBundleManager.class.getClassLoader();
			}
		}
		return loader;
	}

	private static URL[] getURLs() {
		File file = new File(I18N_PATH);
		if (!file.exists()) {
			return new URL[0];
		}
		Map<String, MapEntry> versionedURLs = new HashMap<String, MapEntry>();

		File[] jars = file.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// The suffix check is case-sensitive, so "X.JAR" is skipped.
				return name.endsWith(".jar");
			}
		});
		// listFiles returns null when the path is not a directory or cannot be read.
		if (jars != null) {
			for (File jar : jars) {
				try {
					URL url = jar.toURI().toURL();
					try (JarInputStream jarStream = new JarInputStream(url.openStream())) {
						Manifest mf = jarStream.getManifest();
						String id;
						Version version;
						// A Subx-Id manifest attribute takes precedence. Without Subx-Version, the
						// version is 0-UNKNOWN.
						if (mf != null && mf.getMainAttributes().getValue("Subx-Id") != null) {
							id = mf.getMainAttributes().getValue("Subx-Id");
							if (mf.getMainAttributes().getValue("Subx-Version") != null) {
								version = Version.parse(mf.getMainAttributes().getValue("Subx-Version"));
							} else {
								version = Version.parse("0-UNKNOWN");
							}
						} else {
							// Without a Subx-Id, derive id and version from a "<id>-<version>.jar" file name
							id = jar.getName().substring(0,
									jar.getName().length()
											- ".jar".length());
							version = Version.parse("0-UNKNOWN");
							// For "lang-2.0.jar" the id is "lang" and the version comes from
							// "2.0". If Version.parse throws IllegalArgumentException, 0-UNKNOWN
							// stays. A name with no dash, or one that starts with a dash, keeps
							// the whole name as its id.
							int index = id.indexOf('-');
							if (index > 0) {
								try {
									version = Version.parse(id
											.substring(index + 1));
								} catch (IllegalArgumentException e) {
								}
								id = id.substring(0, index);
							}
						}
						MapEntry entry = versionedURLs.get(id);
						// Only a strictly greater version replaces an entry, so on a tie the jar
						// listed first is kept.
						if (entry == null
								|| version.compareTo(entry.version) > 0) {
							versionedURLs.put(id, new MapEntry(version, url));
						}
					}
				} catch (Exception e) {
					// A jar that cannot be read is logged and skipped; the others still count.
					Log.of(LanguageBundleManager.class).error(e.getMessage(), e);
				}
			}
		}
		List<URL> urls = new ArrayList<URL>();
		for (MapEntry entry : versionedURLs.values()) {
			urls.add(entry.url);
		}
		// The order of the URLs follows HashMap iteration, not file order.
		return urls.toArray(new URL[urls.size()]);
	}

	private static class MapEntry {
		final Version version;
		final URL url;

		MapEntry(Version version, URL url) {
			this.version = version;
			this.url = url;
		}

	}
}
