/*
 * Exposes a set of jar files as a scope through a URLClassLoader with a null parent. Resource
 * lookups therefore search the bootstrap loader and the jars, but never the application class
 * path. Only loadClass falls back to the loader that loaded PluginScope.
 */
package com.dornelix.framework.internal;

import com.dornelix.framework.scope.IScope;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

/** Scope using a list of jars or a plugin folder. */
public class PluginScope implements IScope {

	private final URLClassLoader loader;

	public PluginScope(Stream<Path> jars) throws IOException {
		// The stream is used up here. A path that cannot become a URL throws RuntimeException out
		// of the constructor.
		loader = new URLClassLoader(jars.map(this::toURL).toArray(
				URL[]::new), null) {
			@Override
			public Class<?> loadClass(String name) throws ClassNotFoundException {
				try {
					return super.loadClass(name);
				} catch (ClassNotFoundException e) {
					// This fallback lets plugin classes link against framework classes that are
					// not in their own jars.
					return PluginScope.class.getClassLoader().loadClass(name);
				}
			}
		};
	}

	private URL toURL(Path path) {
		try {
			return path.toUri().toURL();
		} catch (MalformedURLException mue) {
			throw new RuntimeException(mue);
		}
	}

	@Override
	public URL getResource(String name) {
		return loader.getResource(name);
	}

	@Override
	public List<URL> getResources(String name) throws IOException {
		return Collections.list(loader.getResources(name));
	}

	@Override
	public Class<?> loadClass(String name) throws ClassNotFoundException {
		return loader.loadClass(name);
	}

	public URL[] getJarURLs() {
		return loader.getURLs();
	}
}
